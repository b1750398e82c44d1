/*
 * Runs a blocking TCP connection with two daemon threads per socket. Reader fills _readBuf,
 * appends the bytes to _dispatchBuff under the connection's lock and passes the accumulated buffer
 * to MessageHandler.processData; end of stream closes the socket and queues a close. Writer waits
 * on _queue, writes each queued buffer to the output stream in order and reports onSendCompleted
 * after each batch. A null entry, queued by close, makes Writer close the socket and stop; send
 * and close only append to the queue and wake Writer.
 */
package com.ibm.network.agent.socket;

import com.ibm.network.agent.connectivity.ConnectionListener;
import com.ibm.network.agent.connectivity.DataUtils;
import com.ibm.network.agent.connectivity.MessageHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SocketTcpClientConnection extends SocketClientConnection {
	private static final String CLASS_NAME = SocketTcpClientConnection.class.getName(); 
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	protected Socket _socket;
	/**
	 * Received bytes that are not yet consumed sit between position and limit. The buffer starts
	 * with limit 0, so it holds nothing until the first read, and bytes that processData leaves
	 * unconsumed wait for the next read.
	 */
	ByteBuffer _dispatchBuff = ByteBuffer.allocate(4096).limit(0);
	byte [] _readBuf = new byte[8192];
	List<ByteBuffer> _queue = new ArrayList<ByteBuffer>();
	
	/**
	 * For an accepted socket: both threads start at once and onConnected is not fired.
	 */
	public SocketTcpClientConnection(Socket socket) {
		_socket = socket;
		start();
	}
	/**
	 * For an outgoing connection: it connects by host name and port. If connecting fails, the
	 * error is printed and no threads start, onConnected is not fired and _socket stays null.
	 */
	protected SocketTcpClientConnection(InetSocketAddress destination, ConnectionListener listener) {
		setListener(listener);
		
		try {
			_socket = new Socket(destination.getHostName(), destination.getPort());
		} catch (IOException e) {
			
			e.printStackTrace();
			return;
		}
		start();
		if(_listener!= null){
			_listener.onConnected(this);
		}
	}
		
	public InetSocketAddress getLocalAddress() {
		return (InetSocketAddress)_socket.getLocalSocketAddress();
	}

	public InetSocketAddress getRemoteAddress() {
		return (InetSocketAddress)_socket.getRemoteSocketAddress();
	}

	public boolean isSecured() {
		return false;
	}

	public boolean isStream() {
		return true;
	}

	/**
	 * The buffer is queued as is, not copied, so it must not change until Writer has written it.
	 * It must also be array-backed, because Writer uses array().
	 */
	public void send(ByteBuffer data) {
		synchronized (_queue) {
			_queue.add(data);
			_queue.notify();
		}
	}

	/**
	 * Daemon threads do not keep the JVM running.
	 */
	private void start() {
		Reader readerThread = new Reader();
		readerThread.setDaemon(true);
		readerThread.start();
		Writer writerThread = new Writer();
		writerThread.setDaemon(true);
		writerThread.start();
	}
	
	private class Reader extends Thread{

		public void run(){
			try {
				InputStream in = _socket.getInputStream();
				while(true){
					int numRead = in.read(_readBuf);
					if(numRead > 0){
						synchronized (SocketTcpClientConnection.this) {
							fillBuffer(numRead);
						}
						if(logger.isLoggable(Level.FINER)){            
					          logger.finer("SocketTcpClientConnection.Reader.run After reading: " + DataUtils.byteBufferToString(_dispatchBuff));
					        }
						logger.info("Calling worker " + numRead);
						// processData runs outside the connection lock, on the reader thread, with
						// the shared buffer itself.
						MessageHandler.processData(SocketTcpClientConnection.this, _listener, _dispatchBuff);
					} else if (numRead < 0) {
						_socket.close();
						close();
						return;
					}
				}
			} catch (IOException e) {
				
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Makes room for numRead new bytes, then appends them after the limit. Free space is the
	 * unused tail plus the consumed head. With capacity 4096, position 1000 and limit 4000, free
	 * space is 1096 and the tail is 96. A 500-byte read then compacts, moving 3000 bytes to the
	 * front, and leaves position 0 and limit 3500. A read larger than the free space instead
	 * allocates a larger buffer.
	 */
	private void fillBuffer(int numRead) {
	   // resizing if needed
      if ((_dispatchBuff.capacity() - _dispatchBuff.limit() + _dispatchBuff.position()) < numRead) {
  			if(logger.isLoggable(Level.INFO))
          	logger.info("resizing ICE TCP buffer: " + _dispatchBuff.capacity() + numRead);
         // The new capacity is the old one plus numRead. put copies only the unconsumed bytes, and
         // flip then sets position 0 and limit to their count.
         java.nio.ByteBuffer tempBuff = java.nio.ByteBuffer.allocate(_dispatchBuff.capacity() + numRead);
         tempBuff.put(_dispatchBuff);
         _dispatchBuff = tempBuff;
         _dispatchBuff.flip();
      }
      // compacting if needed
      else if (_dispatchBuff.capacity() - _dispatchBuff.limit() < numRead) {
         if(logger.isLoggable(Level.FINE))
            logger.fine("compacting TCP buffer.");
         // compact moves the unconsumed bytes to index 0 and leaves the position after them. The
         // next two lines turn that back into the readable-window form of position 0 and limit
         // equal to the count.
         _dispatchBuff.compact();
         _dispatchBuff.limit(_dispatchBuff.position());
         _dispatchBuff.position(0);
      }
      // appending data to buffer
      int pos = _dispatchBuff.position();
      // The window is temporarily opened from the old limit to capacity for the put. The window is
      // then set back to the old position through the new end.
      _dispatchBuff.position(_dispatchBuff.limit());
      _dispatchBuff.limit(_dispatchBuff.capacity());
      _dispatchBuff.put(_readBuf, 0, numRead);
      _dispatchBuff.limit(_dispatchBuff.position());
      _dispatchBuff.position(pos);
	   
	}
	private class Writer extends Thread{

		/**
		 * Every queued buffer is written while Writer holds the queue lock, so send and close
		 * block until a batch is done. onSendCompleted fires once per drained batch, not once per
		 * buffer.
		 */
		public void run(){
			try {
				OutputStream out = _socket.getOutputStream();
				
				while(true){
					ByteBuffer buf;
					synchronized (_queue) {
						if(_queue.isEmpty()){
							_queue.wait();
						}
						while(!_queue.isEmpty()){
							buf = _queue.remove(0);
							// A null entry is the close marker; buffers queued after it are never
							// written.
							if(buf == null){
								_socket.close();
								return;
							}
							if(logger.isLoggable(Level.FINER)){            
						          logger.finer("SocketTcpClientConnection.Writer.run Sending: " + DataUtils.byteBufferToString(buf));
						        }
							out.write(buf.array(), buf.arrayOffset() + buf.position(), buf.remaining());
						}
					}
					
					if(null != _listener){
						_listener.onSendCompleted(SocketTcpClientConnection.this);
					}
				}
			} catch (IOException e) {
				
				e.printStackTrace();
			} catch (InterruptedException e) {
				
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does not close anything right away: buffers already queued are written first, and then
	 * Writer closes the socket.
	 */
	public void close() {
		synchronized (_queue) {
			_queue.add(null);
			_queue.notify();
		}
		
	}
	
	/**
	 * Returns the live buffer that the reader thread keeps appending to.
	 */
	public ByteBuffer getData() {
      return _dispatchBuff;
	}
}
