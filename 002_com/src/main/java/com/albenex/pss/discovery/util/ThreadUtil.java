/*
 * Gives threads readable names, either permanently or just for the span of a callback.
 * NamedThreadFactory names new threads from a ThreadNamer and backs the scheduled executor and
 * Netty event loop factories. The ThreadRenaming wrappers hold a target and a namer; each call
 * goes through renameThread, which sets the current thread's name, runs the target and then puts
 * the old name back, so code running inside Jetty client listeners sees the wrapper's name. The
 * Named subclasses are shortcuts that build a FixedThreadNamer from a name and a prefix flag.
 */
package com.albenex.pss.discovery.util;

import io.netty.channel.nio.NioEventLoopGroup;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.util.Callback;

public class ThreadUtil
{

	/**
	 * Supplies the name to apply; it is asked once per thread creation or once per wrapped call.
	 */
	public interface ThreadNamer 
	{
		public String getThreadName();
	}
	
	/**
	 * When prefixThreadId is set, the name is built at call time from the calling thread's id,
	 * e.g. thread 17 and "poll" give "17-poll".
	 */
	public static class FixedThreadNamer implements ThreadNamer
	{

		private String threadName;
		private boolean prefixThreadId;
		
		public FixedThreadNamer(String threadName,boolean prefixThreadId)
		{
			this.threadName = threadName;
			this.prefixThreadId = prefixThreadId;
		}
		
		@Override
		public String getThreadName()
		{
			// Inside NamedThreadFactory this runs on the thread that creates the new one, so the
			// id prefix is the creator's id, not the new thread's.
			if(prefixThreadId)
			{
				return Thread.currentThread().getId()+"-"+this.threadName;
			}
			else
			{
				return this.threadName;
			}
			
		}
	}
	
	/**
	 * Runs r under the namer's name each time run is called, restoring the thread's own name
	 * afterwards even if r throws.
	 */
	public static class ThreadRenamingRunnable implements Runnable
	{

		private Runnable r;
		private ThreadNamer namer;
		
		public ThreadRenamingRunnable(Runnable r, ThreadNamer namer)
		{
			this.r = r;
			this.namer = namer;
		}

		@Override
		public void run()
		{
			renameThread(r, namer);
		}

	}
	
	/**
	 * Each new thread takes its name from the namer plus the given daemon flag and stackSize; per
	 * the Thread constructor, a stackSize of 0 means the JVM default.
	 */
	public static class NamedThreadFactory implements ThreadFactory
	{

		private ThreadNamer namer;
		private boolean daemon;
		private long stackSize;

		public NamedThreadFactory(ThreadNamer namer,boolean daemon,long stackSize)
		{
			this.namer = namer;
			this.daemon = daemon;
			this.stackSize = stackSize;
		}

		@Override
		public Thread newThread(Runnable r)
		{
			Thread thread = new Thread(null,r,namer.getThreadName(),stackSize);
			thread.setDaemon(daemon);
			return thread;
		}
	
	}
	
	/**
	 * Pool threads are non-daemon and carry the id prefix, taken from whichever thread triggers
	 * their creation.
	 */
	public static ScheduledExecutorService newScheduledThreadPool(int corePoolSize,String threadName)
	{
	    return Executors.newScheduledThreadPool(corePoolSize,new ThreadUtil.NamedThreadFactory(new ThreadUtil.FixedThreadNamer(threadName,true),false,0));
	}

	public static class NamedRunnable extends ThreadRenamingRunnable
	{
		public NamedRunnable(Runnable r, String threadName,boolean prefixThreadId)
		{
			super(r, new FixedThreadNamer(threadName,prefixThreadId));
		}
	}

	
	/**
	 * Base for the listener wrappers: subclasses implement a listener interface and pass each
	 * event to instance through run or call, so the rename covers exactly that delegated call.
	 */
	public static class ThreadRenamingProxy<T>
	{
		protected T instance;
		private ThreadNamer namer;
		
		public ThreadRenamingProxy(T instance,ThreadNamer namer)
		{
			this.instance = instance;
			this.namer = namer;
		}
		
		protected void run(Runnable r)
		{
			renameThread(r,namer);
		}

		protected <R> R call(Callable<R> c) throws Exception
		{
			return renameThread(c,namer);
		}
		
		/**
		 * Any exception, checked or unchecked, from the callable is wrapped in an Error, which
		 * lets interface methods that declare no exceptions still return a value.
		 */
		protected <R> R callCatch(Callable<R> c)
		{
			try
			{
				return call(c);
			}
			catch (Exception e)
			{
				throw new Error(e);
			}
		}
	}

	/**
	 * The rename covers only the delegated onBegin, so the name holds while the wrapped listener
	 * runs and is restored once it returns.
	 */
	public static class ThreadRenamingResponseBeginListener extends ThreadRenamingProxy<Response.BeginListener> implements Response.BeginListener
	{
		public ThreadRenamingResponseBeginListener(Response.BeginListener l,ThreadNamer namer)
		{
			super(l,namer);
		}

		@Override
		public void onBegin(final Response response)
		{
			run(new Runnable() {
				
				@Override
				public void run()
				{
					instance.onBegin(response);
				}
			});
		}
	}

	/**
	 * Builds the namer from a name and prefix flag; the other Named classes below follow the same
	 * pattern.
	 */
	public static class NamedResponseBeginListener extends ThreadRenamingResponseBeginListener
	{
		public NamedResponseBeginListener(Response.BeginListener l,String threadName,boolean prefixThreadId)
		{
			super(l, new FixedThreadNamer(threadName,prefixThreadId));
		}
	}

	
	public static class ThreadRenamingResponseHeadersListener extends ThreadRenamingProxy<Response.HeadersListener> implements Response.HeadersListener
	{
		public ThreadRenamingResponseHeadersListener(Response.HeadersListener l,ThreadNamer namer)
		{
			super(l,namer);
		}

		@Override
		public void onHeaders(final Response response)
		{
			run(new Runnable() {
				
				@Override
				public void run()
				{
					instance.onHeaders(response);
				}
			});
		}
	}

	public static class NamedResponseHeadersListener extends ThreadRenamingResponseHeadersListener
	{
		public NamedResponseHeadersListener(Response.HeadersListener l,String threadName,boolean prefixThreadId)
		{
			super(l,new FixedThreadNamer(threadName,prefixThreadId));
		}
	}

	
	
	public static class ThreadRenamingResponseCompleteListener extends ThreadRenamingProxy<Response.CompleteListener> implements Response.CompleteListener
	{
		public ThreadRenamingResponseCompleteListener(Response.CompleteListener l, ThreadNamer namer)
		{
			super(l,namer);
		}

		@Override
		public void onComplete(final Result result)
		{
			run(new Runnable() {
				
				@Override
				public void run()
				{
					instance.onComplete(result);
				}
			});
		}
	}

	public static class NamedResponseCompleteListener extends ThreadRenamingResponseCompleteListener
	{
		public NamedResponseCompleteListener(Response.CompleteListener l, String threadName,boolean prefixThreadId)
		{
			super(l,new FixedThreadNamer(threadName,prefixThreadId));
		}
	}

	
	
	public static class ThreadRenamingRequestContentListener extends ThreadRenamingProxy<Request.ContentListener> implements Request.ContentListener
	{
		public ThreadRenamingRequestContentListener(Request.ContentListener l,ThreadNamer namer)
		{
			super(l,namer);
		}

		@Override
		public void onContent(final Request request, final ByteBuffer content)
		{
			run(new Runnable() {
				
				@Override
				public void run()
				{
					instance.onContent(request,content);
				}
			});
		}
	}

	public static class NamedRequestContentListener extends ThreadRenamingRequestContentListener
	{
		public NamedRequestContentListener(Request.ContentListener l,String threadName,boolean prefixThreadId)
		{
			super(l, new FixedThreadNamer(threadName,prefixThreadId));
		}
	}

	
	public static class ThreadRenamingResponseContentListener extends ThreadRenamingProxy<Response.ContentListener> implements Response.ContentListener
	{
		public ThreadRenamingResponseContentListener(Response.ContentListener l,ThreadNamer namer)
		{
			super(l,namer);
		}

		@Override
		public void onContent(final Response response, final ByteBuffer content)
		{
			run(new Runnable() {
				
				@Override
				public void run()
				{
					instance.onContent(response,content);
				}
			});
		}
	}
	
	public static class NamedResponseContentListener extends ThreadRenamingResponseContentListener
	{
		public NamedResponseContentListener(Response.ContentListener l, String threadName,boolean prefixThreadId)
		{
			super(l,new FixedThreadNamer(threadName,prefixThreadId));
		}
	}
	
	
	/**
	 * The callback is passed through unchanged; if the wrapped listener completes it later on
	 * another thread, that later work does not get the name.
	 */
	public static class ThreadRenamingResponseAsyncContentListener extends ThreadRenamingProxy<Response.AsyncContentListener> implements Response.AsyncContentListener
	{
		public ThreadRenamingResponseAsyncContentListener(Response.AsyncContentListener l,ThreadNamer namer)
		{
			super(l,namer);
		}

		@Override
		public void onContent(final Response response, final ByteBuffer content,final Callback callback)
		{
			run(new Runnable() {
				
				@Override
				public void run()
				{
					instance.onContent(response,content,callback);
				}
			});
		}
	}

	public static class NamedResponseAsyncContentListener extends ThreadRenamingResponseAsyncContentListener
	{
		public NamedResponseAsyncContentListener(Response.AsyncContentListener l, String threadName,boolean prefixThreadId)
		{
			super(l,new FixedThreadNamer(threadName,prefixThreadId));
		}
	}

	
	/**
	 * Forwards every Response.Listener event to a single Adapter, each under the namer's name, so
	 * one wrapper covers every event type.
	 */
	public static class ThreadRenamingResponseAdapter extends ThreadRenamingProxy<Response.Listener.Adapter> implements Response.Listener
	{
		public ThreadRenamingResponseAdapter(Adapter instance,ThreadNamer namer)
		{
			super(instance,namer);
		}

		@Override
		public void onBegin(final Response response)
		{
			run(new Runnable() 
			{
				
				@Override
				public void run()
				{
					instance.onBegin(response);
				}
			});
		}

		/**
		 * The only event that returns a value, so it goes through callCatch; the adapter's Boolean
		 * is unboxed, and an exception from it surfaces as an Error.
		 */
		@Override
		public boolean onHeader(final Response response, final HttpField field)
		{
			return callCatch(new Callable<Boolean>() 
			{
				
				@Override
				public Boolean call()
				{
					return instance.onHeader(response,field);
				}
			});
		}

		@Override
		public void onHeaders(final Response response)
		{
			run(new Runnable() 
			{
				
				@Override
				public void run()
				{
					instance.onHeaders(response);
				}
			});
		}

		@Override
		public void onContent(final Response response, final ByteBuffer content)
		{
			run(new Runnable() 
			{
				
				@Override
				public void run()
				{
					instance.onContent(response,content);
				}
			});
		}

		@Override
		public void onContent(final Response response, final ByteBuffer content,final Callback callback)
		{
			run(new Runnable() 
			{
				
				@Override
				public void run()
				{
					instance.onContent(response,content,callback);
				}
			});
		}

		
		@Override
		public void onSuccess(final Response response)
		{
			run(new Runnable() 
			{
				
				@Override
				public void run()
				{
					instance.onSuccess(response);
				}
			});
		}
		@Override
		public void onFailure(final Response response, final Throwable failure)
		{
			run(new Runnable() 
			{
				
				@Override
				public void run()
				{
					instance.onFailure(response,failure);
				}
			});
		}
		
		
		@Override
		public void onComplete(final Result result)
		{
			run(new Runnable() 
			{
				
				@Override
				public void run()
				{
					instance.onComplete(result);
				}
			});
		}
	}

	public static class NamedResponseAdapter extends ThreadRenamingResponseAdapter
	{
		public NamedResponseAdapter(Adapter l, String threadName,boolean prefixThreadId) {
			super(l, new FixedThreadNamer(threadName,prefixThreadId));
		}
	}

	
	/**
	 * Saves the current name first and restores it in finally, so a throwing target still leaves
	 * the thread with its own name; nested wrappers unwind in order, each restoring the name it
	 * found.
	 */
	private static void renameThread(Runnable r, ThreadNamer namer) {
		Thread currentThread = Thread.currentThread();
		String threadName = currentThread.getName();
		currentThread.setName(namer.getThreadName());
		try
		{
			r.run();
		}
		finally
		{
			currentThread.setName(threadName);
		}
	}

	/**
	 * Same save-and-restore as the Runnable form, but returns the callable's value and lets its
	 * exception propagate once the name is restored.
	 */
	private static <T> T  renameThread(Callable<T> c, ThreadNamer namer) throws Exception
	{
		Thread currentThread = Thread.currentThread();
		String threadName = currentThread.getName();
		currentThread.setName(namer.getThreadName());
		try
		{
			return c.call();
		}
		finally
		{
			currentThread.setName(threadName);
		}
	}

	
    /**
     * Every loop thread gets exactly threadName with no id prefix, and threads are non-daemon.
     */
    public static NioEventLoopGroup newNioEventLoopGroup(int nThreads,String threadName) 
    {
        FixedThreadNamer poolThreadNamer = new FixedThreadNamer(threadName,false);
        NamedThreadFactory poolThreadFactory = new NamedThreadFactory(poolThreadNamer,false,0);
        return new NioEventLoopGroup(nThreads,poolThreadFactory);
    }
    
	
}
