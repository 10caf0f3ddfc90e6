package org.welnetra.services.ehs.util;

import com.zalnoren.util.pool.ObjectPool;

/**
 * Pool of <code>StringBuffer</code>s. By default the pool holds at least 2 instances
 * of <code>StringBuffer</code> but this threshold is dynamic--up to 5 instances
 * could be created if pool is in use.
 * <p>
 * Before using an instance, you should call
 * <blockquote>
 * <code>
 * StringBufferPool.get();
 * </code>
 * </blockquote>
 * When you are done with the instance, you should <b>always</b> release it by
 * calling
 * <blockquote>
 * <code>
 * StringBufferPool.release(StringBuffer sb);
 * </code>
 * </blockquote>
 * passing back the instance you acquired.
 */
public class StringBufferPool extends ObjectPool
{
	/** Shared instance */
	private static StringBufferPool singleton;

	//======== Singleton pattern implementation ===================================//
	/** Retrieves shared instance. In fact creates instance when null. */
	private static synchronized StringBufferPool getShared() {
		// The shared pool is created lazily on the first get.
		if (singleton == null)
			singleton = new StringBufferPool();
		return singleton;
	}

	//======== Initialization Block ==============================================//
	/** Creates the pool without an object creator. */
	private StringBufferPool () {
		// The pool's upper bound is 5 and its lower bound is 2.
		super (null,
			  5,	//max size
			  2);	//min size
	}

	//======== Create new buffers =====================================================//
	/** Creates new <code>StringBuffer</code> and returns it to caller */
	public Object getInstance() throws Exception {
		return new StringBuffer ();
	}

	/**
	 * Releases a <code>StringBuffer</code> back to the pool. If there is already
	 * max number of instances in pool, the pool ignores it--you should not expect
	 * that releasing back to pool means you will get the <b>exact</b> instance later.
	 * @param sb The <code>StringBuffer</code> to be released
	 */
	public boolean releaseObject(StringBuffer sb) {
		// Clearing happens before the pool decides whether to keep the buffer, so the next get
		// starts with an empty buffer.
		sb.setLength(0);	//teardown
		return super.releaseObject(sb);
	}

	//======== Operations that should belong to the pattern =================================//
   /** Retrieves a <code>StringBuffer</code> from the pool. If there are no
	* instances in the pool, the pool creates a new one */
	public static StringBuffer get(){
		// Each buffer obtained here should be passed back to release when done.
		return (StringBuffer) getShared().getObject();
	}

   /**
	* Return back a formerly acquired <code>StringBuffer</code>
	* @param sb The <code>StringBuffer</code> to be returned
	*/
	public static void release(StringBuffer sb){
		// If get was never called, no pool exists and the buffer is just dropped. No pool is
		// created only to accept a release.
		if (singleton != null)
			singleton.releaseObject(sb);
	}
}
