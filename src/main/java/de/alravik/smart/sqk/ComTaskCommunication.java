/*
 * Drives a command and reply exchange with a device over the UART owned by MainActivity. A
 * background ComTaskThread calls ComTask() about every 100 ms, and ComTask() dispatches on
 * ComTaskCommand to one per-command state machine. Each step of a machine either sends a frame or
 * polls for the reply: writeCmdData builds the frame and putOuterData escapes and sends it, while
 * getOuterData unescapes the reply into iData and extractData checks its length and CRC32 and
 * copies the payload into comTaskParam. A caller sets the command, the parameters, the file name
 * and eStateStart, then calls activateComTaskThread(). When a machine reaches eStateIdle (1) or
 * eStateError (-1), or the UART can't be opened, the thread pauses and posts the result to
 * MainActivity.sqkStick.comTaskFinished on the Handler's thread.
 */
package de.alravik.smart.sqk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Extends Activity but is created with new through its constructor, and uses the given
 * MainActivity for file access, the UART, the CRC and the debug output.
 */
public class ComTaskCommunication
  extends Activity
{
	/**
	 * printMsg and printData output only when the level passed is at most this value; every call
	 * in this class passes 1 to 3, so with 0 no text reaches appendDebugStickExec.
	 */
	private final int DEBUG_LEVEL = 0;

	/**
	 * Limit for the retry counter of the file transfers: counts 1 to 9 lead to a retry, and the
	 * tenth counted failure ends the transfer in eStateError.
	 */
	private final int MAX_ERRORS = 10;
	  
	private String fileName;
	/**
	 * Bytes sent or stored by the current file transfer; reset to 0 when a transfer starts and
	 * read through getFileSize().
	 */
	private int fileSize = 0;	 
	private String message;
	
	/**
	 * States shared by all per-command machines: each ComTask() call acts on the current state and
	 * sets the next one, and a machine returns 1 while at eStateIdle, -1 at eStateError and 0
	 * otherwise.
	 */
	public final int eStateStart        = 0;
	public final int eStateGetOuterData = 1;
	public final int eStatePutOuterData = 2;
	public final int eStateDecodeCmd    = 3;
	public final int eStateNextPackage  = 4;
	public final int eStateHeaderPackage= 5;
	public final int eStateError = 6;
	public final int eStateIdle  = 7;
	
	/**
	 * Values for ComTaskCommand, which select the state machine that ComTask() runs;
	 * ComTaskStatus() logs under the same values.
	 */
	public final int  eDir  		  = 0;
	public final int  eWrite		  = 1;
	public final int  eRead 		  = 2;
	public final int  eDel			  = 3;
	public final int  eFormat		  = 4;
	public final int  ePrepareDL	  = 5;
	public final int  eSNR      	  = 6;
	public final int  eLeds     	  = 7;
	public final int  eFreq     	  = 8;
	public final int  eSec      	  = 9;
	public final int  eRc       	  = 10;

 
	/**
	 * Byte values on the wire: 0x00 and 0x01 open and close a frame, 0x02 escapes, and 0x03 to
	 * 0x05 follow an escape in place of those three; the values used as command codes go in the
	 * first payload byte.
	 */
	public final byte eCmdFrameStart          		  	= 0x00;
	public final byte eCmdFrameStop           		  	= 0x01;			
	public final byte eCmdTransChar						= 0x02;
	public final byte eCmdTransFrameStart     		  	= 0x03;
	public final byte eCmdTransFrameStop      		  	= 0x04;
	public final byte eCmdTransTransChar	  		  	= 0x05;			
	public final byte eCmdAckn                		  	= 0x06;
	public final byte eCmdNack                		  	= 0x07;
	public final byte eCmdInitSwDownload      		  	= 0x08;
	public final byte eCmdSwDownloadPackage   		  	= 0x09;
	public final byte eCmdSystemReboot        		  	= 0x0A;
	                                       
	public final byte eCmdWriteFileStart  		  		= 0x0B; 	//Datei zum Stick senden
	public final byte eCmdWriteFileData   		  		= 0x0C; 
	public final byte eCmdWriteFileEnd    		  		= 0x0D; 

	public final byte eCmdReadFileStart  		      	= 0x0E; 	//Datei aus dem Stick holen
	public final byte eCmdReadFileData    		    	= 0x0F; 
	public final byte eCmdReadFileEnd     		    	= 0x10; 

	public final byte eCmdReadDirEntry    				= 0x11; 		
	public final byte eCmdDirEntryData    				= 0x12; 
                                                   	
	public final byte eCmdDelFile         				= 0x13; 	//Datei löschen 
	public final byte eCmdFormatFlash    				= 0x14; 
	public final byte eCmdPrepareSwDownload     		= 0x15; 
                                                  	  	
	public final byte eCmdGetSerialNbr       			= 0x16; 
	public final byte eCmdLed               		    = 0x17; 
	public final byte eCmdGetFreq           		    = 0x18; 
	public final byte eCmdSetSec           		      	= 0x19; 
	public final byte eCmdRemote           		      	= 0x1A;
	public final byte eCmdUnknown           		    = 0x1B;
	
	
	/**
	 * Receive, file and retry state of the running command, kept here across ComTask() calls
	 * because each call performs only one step.
	 */
	private SmData smd = null;
	/**
	 * Reply timeout multiplier: getOuterData arms smd.ti with 1000 * Faktor. Each handler sets it
	 * on every call, to 2 for most commands, 10 for delete and 30 for format.
	 */
	private long Faktor = 2;
		
	private int iLength = 0;
	/**
	 * Unescaped bytes of the last received frame (command, 2-byte length, payload, 4-byte CRC),
	 * valid up to iLength once getOuterData has returned 1.
	 */
	private byte [] iData = null; 
	/**
	 * True until the first frame goes out, so that this first frame is preceded by a 0xFF wake-up
	 * byte.
	 */
	private boolean requireWakeup = true;

	private int oLength = 0;
	/**
	 * Frame built by writeCmdData and kept until the next writeCmdData, so moving to
	 * eStatePutOuterData without rebuilding it sends the same frame again.
	 */
	private byte [] oData = null;
	/**
	 * Chunk buffer for bytes read from a local file; it is also passed as the empty payload of ACK
	 * and NACK frames.
	 */
	private byte [] data = null;

	private int comTaskLength  = 0;
	/**
	 * Shared in both directions: it holds the caller's request parameters when a command starts,
	 * and is replaced by each decoded reply payload or by a 4-byte status.
	 */
	private byte []  comTaskParam = null;
	/**
	 * ComTask() opens the UART only when it finds eStateStart, so a caller sets that state through
	 * setComTaskState() before activating the thread.
	 */
	private int ComTaskState = eStateIdle;
	/**
	 * Last state logged by the handlers; it starts at -1, which matches no state, so the first
	 * state is logged.
	 */
	private int ComTaskStateLast = -1;
	private int ComTaskCommand = 0;
	private String serialNbr = "";
	public long frequency = 0;
	/**
	 * Directory entry counter for eDir, set to 0 when the command starts and compared against 127
	 * in ComTask().
	 */
	private int index = 0;
	
	private ComTaskThread comTaskThread = null;
 
	/**
	 * Non-zero ComTask() result, handed to comTaskFinished on the Handler's thread.
	 */
	private int result;
	
	  /**
	   * Polling thread: runs one ComTask() step and then sleeps 100 ms, until exitComThread() is
	   * called; after a non-zero result it waits for resumeComThread().
	   */
	  private class ComTaskThread extends Thread
	  {
	    /**
	     * isStarted is set by run() itself and cleared by exitComThread(); activateComTaskThread()
	     * reads it to decide whether start() is still needed.
	     */
	    private boolean isStarted = false;    //Synchronisationsvariable
	    private boolean keepRunning = false;  //Synchronisationsvariable
	    private boolean isPaused = false;    //Synchronisationsvariable
	    
	    ComTaskThread()
	    {
	    }
	    
	    @Override
	    public void run()
	    {
	      //Wenn der Thread gestartet wurde dann loop laufen lassen
	      isStarted = true; 
	      
	      try
	      {
	        while(isStarted)
	        {
	        	// A step returns 0 while the exchange is still in progress, 1 when the command is
	        	// done and -1 on failure.
	        	int res = ComTask();
	        	if(res != 0)
	        	{
	            result = res;
	            // Pausing here keeps the finished state machine from being polled again until a
	            // new command is activated. It is set before the report, so a resume that comes
	            // before the wait below is not lost.
	            isPaused = true;
	            // Posting to handlerR makes comTaskFinished run on the thread that built this
	            // object, not on this polling thread.
	            handlerR.post(new Runnable() 
	            {
	              public void run()
	              {
	            	  MainActivity.sqkStick.comTaskFinished(result);
	              }
	            });
	        	}
	        	
	          //Wenn eine Pause gefordert wurde dann Thread anhalten
	          if(isPaused)
	          {
	            //Den Synchronisationssperre wird aktiviert 
	            synchronized(this)
	            {
	              try
	              {
	            	  // resumeComThread() and exitComThread() clear the flags under this monitor,
	            	  // so a resume that came first, or a spurious wakeup, does not stall the thread.
	            	  while(isPaused && isStarted)
	            	  {
	            		  wait();
	            	  }
	              }
	              catch (InterruptedException e)
	              {
	                e.printStackTrace();
	              }
	              // Also cleared after an InterruptedException, so an interrupt ends the pause
	              // just as a resume does.
	              isPaused = false;
	            }
	          }
	          try
	          {
	        	  // Paces the polling: every state step, including each read attempt in
	        	  // getOuterData, comes at least 100 ms after the previous one, so one request and
	        	  // reply round trip spans several steps.
	        	  Thread.sleep(100);
	          }
	          catch (InterruptedException e)
	          { 
	          }
	        }
	      }
	      catch(Exception ex)
	      {
	        //Ausgabe der Fehlermeldung
	        ex.printStackTrace();
	      }
	    }

	    public synchronized void exitComThread()
	    {
	      // Takes effect at the next loop check; a thread paused in wait() is woken for it.
	      isStarted = false;
	      notify();
	    }

	    /**
	     * Clears the pause under the thread's monitor and wakes the wait in run(); it runs on
	     * every activateComTaskThread(), also right after start() when no pause is pending.
	     */
	    public synchronized void resumeComThread()
	    {
	        isPaused = false;
	        notify();
	    }
	  }
	
	/**
	 * Opens a file in the app's private storage for writing, replacing any existing content
	 * (MODE_PRIVATE); returns null when the file can't be opened, which ComTaskReadFile turns into
	 * eStateError.
	 */
	private FileOutputStream openFileW(String aFileName)
	{
		FileOutputStream fos = null;
		
		try
		{
			fos = mainActivity.openFileOutput(aFileName, Context.MODE_PRIVATE);
		} 
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			printMsg(1, "can't open %s for output\n", aFileName);
		}				

		return fos;
	}

	/**
	 * Opens an app-private file for reading and returns null on FileNotFoundException, which
	 * ComTaskWriteFile turns into eStateError.
	 */
	private FileInputStream openFileR(String aFileName)
	{
		FileInputStream fis = null;
		try
		{
			fis = mainActivity.openFileInput(aFileName);
		} 
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			printMsg(1, "can't open %s for input\n", aFileName);
		}				

		return fis;
	}
	
	/**
	 * Flushes before closing; an IOException is only logged, so a failed close does not change the
	 * command's result.
	 */
	private void closeFileW(FileOutputStream fos)
	{
		try
		{
			fos.flush();
			fos.close();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
			printMsg(1, "can't close file\n");
		}				
	}
	
	private void closeFileR(FileInputStream fis)
	{
		try
		{
			fis.close();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
			printMsg(1, "can't close file\n");
		}				
	}
	
	/**
	 * Hex dump for debug output with 16 bytes per line, each line led by its 4-digit hex offset;
	 * for example, the 17th byte starts the line marked 0010.
	 */
	private void printData(int debuglevel, String txt, byte[] data, int length)
	{
		if(debuglevel <= DEBUG_LEVEL)
		{
			String msg = txt + ":";
			for(int i = 0; i < length; i++)
			{
				if(i % 16 == 0)
					msg += String.format("\n%04X: ", i);
				msg += String.format("%02x ", (int)data[i]);
			}
			printMsg(debuglevel, "%s\n", msg);
		}
	}
	
	/**
	 * Formats the text with String.format, appends a newline and hands the result to MainActivity;
	 * the last text is also kept in message.
	 */
	private void printMsg(int debuglevel, String format, Object... args)
	{
		if(debuglevel <= DEBUG_LEVEL)
		{
			message = String.format(format, args);
			message += "\n";
			mainActivity.appendDebugStickExec(message);
		}
	}
	
	public int getFileSize()
	{
		return fileSize;
	}
	
	public void setFileName(String name)
	{
	    fileName = name;
	}
	
	public String getSerialNbr()
	{
	    return serialNbr;
	}
	
	/**
	 * The 10 * 256 = 2560-byte buffers bound the frame sizes, and extractData rejects payloads
	 * longer than comTaskParam. The Handler is created here, so the constructing thread needs a
	 * Looper, and that thread receives the comTaskFinished calls; the polling thread is created
	 * but not started.
	 */
	ComTaskCommunication(MainActivity _mainActivity)
	{
	    smd = new SmData();
	    smd.ti = new Timer();
	    
	    iData = new byte [10 * 256];
	    oData = new byte [10 * 256];
	    data = new byte [10 * 256];
	    comTaskParam = new byte [10 * 256];
	   
	    wakeupTimer = new Timer(); 
	    requireWakeup = true;
	  
	    mainActivity = _mainActivity;
	  
	    handlerR = new Handler();
	    comTaskThread = new ComTaskThread();
	}
	
	private MainActivity mainActivity;
	private Handler handlerR;
	private Timer wakeupTimer;
	
	private void memset(byte[] array, byte value, int length)
	{
		for (int i = 0; i < length; i++)
		{
			array[i] = value;
		}
	}

	/**
	 * Collects one frame from the UART over several calls, and needs smd.triggerStart set first:
	 * that call only resets the receiver and arms the timeout. Returns 0 while no complete frame
	 * is in, and 1 when a frame stop ends a non-empty frame in iData and iLength. Returns -1 on a
	 * timeout with nothing received, and -2 on a timeout after a frame start, on an empty frame,
	 * or when a byte would overflow iData. Returns -3 when reading ends on a negative value other
	 * than -1 after data came in.
	 */
	private int getOuterData()
	{	
		int res;

		if (true == smd.triggerStart)
		{
			// This call reads nothing: it clears the receive state, zeroes all of iData and starts
			// the timeout that later calls check.
			smd.cnt = 0;
			smd.i = 0;
			smd.receiveStarted = false;
			smd.isTrans = false;
			smd.errorOccured = false;
			smd.ti.startTimer(1000 * Faktor);
			smd.triggerStart = false;

			iLength = 0;
			memset(iData, (byte)0x00, iData.length);
			smd.gotData = false;
		}
		else
		{
			// The timeout is checked once per call before reading and is restarted by each byte
			// received, so it measures silence, not the total frame time: with Faktor 2 a reply
			// may arrive in pieces as long as no gap exceeds 1000 * 2.
			if (smd.ti.checkTimer() > 0) 
			{
				printMsg(2, "getOuterData(); timeout(started=%b)", smd.receiveStarted);
				if(smd.gotData == false)
				{
					printMsg(1, "getOuterData(): timeout nothing received");
					return -1;
				}
				else
				{
					printMsg(1, "getOuterData(): timeout on currupted frame received");
					return -2;
				}
			}

			while (true)
			{
				// Drains every byte available now; a negative value means nothing is waiting, and
				// it ends this call's reading.
				res = mainActivity.uart.readByte();

				if (0 <= res)
				{
					smd.ti.startTimer(1000 * Faktor);
					smd.cnt++;
				}
				else
				{
					break;
				}

				// Only bytes that would be stored (0x03 to 0x05 and data bytes) are checked
				// against the end of the buffer before writing; 0x00, 0x01 and 0x02 store nothing
				// and pass.
				if (smd.receiveStarted && smd.i >= iData.length
						&& res != eCmdFrameStart && res != eCmdFrameStop && res != eCmdTransChar)
				{
					printMsg(1, "getOuterData(): frame exceeds buffer size %d", iData.length);
					smd.receiveStarted = false;
					smd.isTrans = false;
					return -2;
				}

				switch(res)
				{
					case eCmdFrameStart:	//0
					{	
						// A frame start turns on storing and records that data arrived, which
						// decides between -1 and -2 on a timeout.
						smd.receiveStarted = true;	
						smd.gotData = true;
						smd.isTrans = false;
						break;
					}

					case eCmdFrameStop:	//1
					{	
						smd.receiveStarted = false;
						smd.isTrans = false;
						break;
					}
					
					// 0x03 to 0x05 are unescaped to 0x00, 0x01 and 0x02 only right after 0x02;
					// without the escape they are stored as they are. Example: 02 03 stores 00,
					// while a lone 03 stores 03.
					case eCmdTransFrameStart:	//3
					{	
						if (smd.receiveStarted)
						{ 
							if(smd.isTrans)
								iData[smd.i] = 0x00;
							else
								iData[smd.i] = (byte)res;
							smd.i++;
						}		
						smd.isTrans = false;
						break;
					}
					
					case eCmdTransFrameStop:	//4
					{	
						if (smd.receiveStarted)
						{ 
							if(smd.isTrans)
								iData[smd.i] = 0x01;
							else
								iData[smd.i] = (byte)res;
							smd.i++;
						}		
						smd.isTrans = false;
						break;
					}
					
					case eCmdTransTransChar://5
					{	
						if (smd.receiveStarted)
						{ 
							if(smd.isTrans)
								iData[smd.i] = 0x02;
							else
								iData[smd.i] = (byte)res;
							smd.i++;
						}		
						smd.isTrans = false;
						break;
					}
		 
					
					// 0x02 stores nothing and only marks the next byte as escaped; before a plain
					// data byte it has no effect, because the default branch clears isTrans.
					case eCmdTransChar:
					{
						if(smd.receiveStarted)
						{
							smd.isTrans = true;
						}
						break;
					}

					default:
					{	
						if (smd.receiveStarted)
						{
							iData[smd.i] = (byte)res;
							smd.i++;
						}		
						smd.isTrans = false;

						break;
					}
				}

					// Reading stops at the frame stop, so any bytes after it stay unread for the
					// next frame.
					if ((byte)res == eCmdFrameStop)
						break;
				}

				// readByte had nothing more, or no frame start was seen yet: keep waiting, with
				// the partial frame kept in smd and iData for the next call.
				if (res == -1 || smd.gotData == false)
				{
					printMsg(2, "no data");
					return 0;
				}
				else
				{
					if ((byte)res == eCmdFrameStop)
					{
						iLength = smd.i;
						
						// A start directly followed by a stop gives iLength 0, which is reported
						// as -2, the same as a corrupt frame.
						if(iLength == 0)
						{
							printMsg(1, "Timeout in getOuterData(-2): frame is empty - not possible so corrupt -> send nack");
							return -2;
						}
						printMsg(2, "ready - have data");
						return 1;
					}
					else
					{
						printMsg(1, "unknown error in getOuterData() b=%x", res);
					    return -3;
					}
				}
			}
		return 0;
	}

	/**
	 * Sends oData[0..oLength) as one frame: 0x00, then the payload with 0x00, 0x01 and 0x02
	 * escaped as 02 03, 02 04 and 02 05, then 0x01. Example: payload 06 00 01 goes out as 00 06 02
	 * 03 02 04 01. A lone 0xFF, followed by a 100 ms pause, goes first on the first send and
	 * whenever wakeupTimer ran out since the last frame.
	 */
	private int putOuterData()
	{
		int i, cnt = 0;
		// Each payload byte takes at most two output bytes, plus the start and stop: a 1024-byte
		// file chunk (oLength 1031) needs at most 2064 of these 5120 bytes.
		byte [] out = new byte[10 * 512];

		if(requireWakeup)
		{
        	requireWakeup = false;

			// Started here as well as after the frame, so the expiry check that follows does not
			// fire right after the first wake-up byte.
			wakeupTimer.startTimer(10 * 1000);

			out[0] = (byte) 0xFF;
			
			mainActivity.uart.sendArray(out, 1);
			
			try
			{
				Thread.sleep(100);
			} 
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		
		if(wakeupTimer.checkTimer() > 0)
		{
			out[0] = (byte) 0xFF;
			
			mainActivity.uart.sendArray(out, 1);
			
			try
			{
				Thread.sleep(100);
			} 
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		
		// Restarted for every frame, so the extra 0xFF goes out only after 10 * 1000 of timer time
		// without a send.
		wakeupTimer.startTimer(10 * 1000);

		out[cnt++] = eCmdFrameStart;

		for (i = 0; i < oLength; i++)
		{	
			switch(oData[i])
			{
			  case eCmdFrameStart:
			  {
				  out[cnt++] = eCmdTransChar;
				  out[cnt++] = eCmdTransFrameStart;
				  break;
			  }
			  case eCmdFrameStop:
			  {
				  out[cnt++] = eCmdTransChar;
				  out[cnt++] = eCmdTransFrameStop;
				  break;
			  }
			  case eCmdTransChar:
			  {
				  out[cnt++] = eCmdTransChar;
				  out[cnt++] = eCmdTransTransChar;
				  break;
			  }
			  default:
			  {
				  out[cnt++] = oData[i];
				  break;
			  }
			}				
		}
			
		out[cnt++] = eCmdFrameStop;

		mainActivity.uart.sendArray(out, cnt);

		printMsg(2, "block sent");
	
		return 0;
	}

	/**
	 * Builds a frame in oData: the command byte, the payload length as two big-endian bytes, the
	 * payload, then the CRC32 of the first len + 3 bytes, big-endian. Example: a NACK with len 0
	 * is 7 bytes, 07 00 00 plus four CRC bytes, and a 1024-byte chunk gives oLength 1031. len must
	 * fit in 16 bits and leave room in oData (at most 2553). Only len bytes of data are read, so
	 * any buffer serves for len 0.
	 */
	private void writeCmdData(byte cmd, byte []data, int len)
	{
		int crc;
		oData[0] = cmd;

		for (int i = 0; i < len; i++)
		{
			oData[i + 3] = data[i];
		}

		oData[1] = (byte)((len & 0xff00) >> 8);
		oData[2] = (byte)((len & 0x00ff) >> 0);

		crc = mainActivity.crc.CalcCRC32(oData, len + 3);

		oData[len + 3] = (byte)((crc & 0xff000000) >> 24);
		oData[len + 4] = (byte)((crc & 0x00ff0000) >> 16);
		oData[len + 5] = (byte)((crc & 0x0000ff00) >> 8);
		oData[len + 6] = (byte)((crc & 0x000000ff) >> 0);

		oLength = len + 7;

		printData(2, "writeCmdData", oData, oLength);
	}
	
	/**
	 * Checks the frame in iData and, if it passes, replaces comTaskParam with its payload. It
	 * needs at least 7 bytes, a length whose payload plus 7 fits in iLength and in comTaskParam,
	 * and a CRC32 over command, length and payload equal to the 4 bytes after the payload. Returns
	 * 0 and sets comTaskLength on success, or -1 with comTaskParam unchanged. Bytes after the CRC
	 * are ignored; example: iLength 11 with length 00 04 passes the size check, since 4 + 7 = 11.
	 */
	private int extractData()
	{
		int i;
		int icrc, crc;
		
		if(iLength < 7)
		{
			printMsg(1, "extractData(): frame too short (%d)", iLength);
			return -1;
		}

		int len = (0x000000ff & (int)iData[1]) << 8 | (0x000000ff & (int)iData[2]) << 0;

		if(len + 7 > iLength || len > comTaskParam.length)
		{
			printMsg(1, "extractData(): len=%d does not fit frame length %d", len, iLength);
			return -1;
		}

		crc     = (0x000000ff & (int)iData[len + 3]) << 24 |	(0x000000ff & (int)iData[len + 4]) << 16 |
				  (0x000000ff & (int)iData[len + 5]) << 8  |	(0x000000ff & (int)iData[len + 6]) << 0;

			
		icrc    = mainActivity.crc.CalcCRC32(iData, len + 3);

		if(crc != icrc)
		{
			printMsg(1, "extractData(): crc=%x != icrc=%x", crc, icrc);
			return -1;
		}
		else
		{
			printMsg(2, "extractData(): crc=%x - icrc=%x", crc, icrc);
			for(i = 0; i < len; i++)
			{
				comTaskParam[i] = iData[i + 3];
			}
			comTaskLength = len;
		}
		printMsg(2, "extractData(): Frame from Stick ok");

		return 0;
	}

	/**
	 * Reads the last 4 payload bytes in comTaskParam as a big-endian status, logs it under the
	 * current command, and returns it as an int, or 0 when fewer than 4 bytes are there. SetLeds,
	 * SetSec and the serial number read leave 00 00 00 00 with length 4 on success; their failure
	 * paths, and those of GetFreq and RC, leave ff ff ff ff, which reads as -1.
	 */
	int ComTaskStatus()
	{
		long ret = 0;
		String msg;

		if(comTaskLength < 4)
			msg = String.format("ComTaskStatus(): kein Return-Wert");
		else
		{
			ret =	(0x000000ff & (int)comTaskParam[comTaskLength - 4]) << 24 | 
					(0x000000ff & (int)comTaskParam[comTaskLength - 3]) << 16 | 
					(0x000000ff & (int)comTaskParam[comTaskLength - 2]) << 8  | 
					(0x000000ff & (int)comTaskParam[comTaskLength - 1]) << 0;
			
			msg = String.format("ComTaskStatus(): ret=%d", ret);
		}
		switch(ComTaskCommand)
		{
	  		case eDir:
	  		{
				printMsg(1, "cmd: eDir: %s", msg);
				break;
			}
			case eWrite:
			{
				printMsg(1, "cmd: eWrite: %s", msg);
				break;
			}
			case eRead:
			{
				printMsg(1, "cmd: eRead: %s", msg);
				break;
			}
			case eDel:
			{
				printMsg(1, "cmd: eDel: %s", msg);
				break;
			}
			case eFormat:
			{
				printMsg(1, "cmd: eFormat: %s", msg);
				break;
			}
			case ePrepareDL:
			{
				printMsg(1, "cmd: ePrepareDL: %s", msg);
				break;
			}
			case eSNR:
			{
				printMsg(1, "cmd: eSNR: %s", msg);
				break;
			}
			case eLeds:
			{
				printMsg(1, "cmd: eLeds: %s", msg);
				break;
			}
			case eFreq:
			{
				printMsg(1, "cmd: eFreq: %s", msg);
				break;
			}
			case eSec:
			{
				printMsg(1, "cmd: eSec: %s", msg);
				break;
			}
			case eRc:
			{
				printMsg(1, "cmd: eRc: %s", msg);
				break;
			}
			default:
			{
				printMsg(1, "cmd:  unkown: %s", msg);
				break;
			}
		}
		return (int)(ret & 0xffffffff); 
	}
	
	/**
	 * eStateStart makes the next ComTask() call open the UART and build the first frame from
	 * ComTaskCommand, comTaskParam and, for file commands, fileName, as they are at that moment.
	 */
	public void setComTaskState(int state)
	{
		ComTaskState = state;
	}
	
	
	public void setComTaskCommand(int command)
	{
		ComTaskCommand = command;
	}
	
	/**
	 * Zeroes all 2560 bytes before copying, so bytes past length read as 0; a length above the
	 * buffer size throws ArrayIndexOutOfBoundsException.
	 */
	public void setComTaskParam(byte[] param, int length)
	{
		int i;
		
		memset(comTaskParam, (byte) 0x00, comTaskParam.length);
		for(i = 0; i < length; i++)
		{
		  comTaskParam[i] = param[i];
		}
		comTaskLength = length;
	}
	
	/**
	 * Returns the internal buffer itself: only the first getComTaskParamLength() bytes hold
	 * meaning, and the polling thread overwrites them while a command runs.
	 */
	public byte[] getComTaskParam()
	{
		return comTaskParam;
	}
	
	public int getComTaskParamLength()
	{
		return comTaskLength;
	}
	
	/**
	 * Waits on this object's monitor for up to msec ms; a notify on this object or an interrupt
	 * ends the wait early, and the interrupt is swallowed. The handlers use it between closing and
	 * reopening the UART.
	 */
	public void Sleep(long msec)
	{

		try
		{
			synchronized(this)
			{
				wait(msec);
			}
		}
		catch(InterruptedException e)
		{	
		}
	}

	/**
	 * Log text for ComTaskState, printed by each handler once per change of state.
	 */
	private String getComTaskStateName()
	{
		String stateName = "";
		
		switch (ComTaskState)
		{
			case eStateStart:
			{
				stateName = "state = eStateStart";
				break;
			}
			
			case eStateGetOuterData:
			{
				stateName = "state = eStateGetOuterData";
				break;
			}

			case eStatePutOuterData:
			{
				stateName = "state = eStatePutOuterData";
				break;
			}

			case eStateDecodeCmd:
			{
				stateName = "state = eStateDecodeCmd";
				break;
			}

			case eStateNextPackage:
			{
				stateName = "state = eStateNextPackage";
				break;
			}

			case eStateHeaderPackage:
			{
				stateName = "state = eStateHeaderPackage";
				break;
			}
			
			case eStateError:
			{
				stateName = "state = eStateError";
				break;
			}
			
  		    case eStateIdle:
			{
				stateName = "state = eStateIdle";
				break;
			}
			
		    default:
			{
				stateName = "state = unknown (should not happen)";
				break;
			}
		}
		
		return stateName;
	}
	
	/**
	 * Maps iData[0] to a name for logging. Values from eCmdRemote on fall to the default case.
	 */
	private String getDecodedCmdName()
	{
		String decodedName = "";
		
		switch (iData[0])
		{
			case eCmdFrameStart:
			{
				decodedName = "DecodedCmd = eCmdFrameStart";
				break;
			}
			
			case eCmdFrameStop:
			{
				decodedName = "DecodedCmd = eCmdFrameStop";
				break;
			}

			case eCmdTransChar:
			{
				decodedName = "DecodedCmd = eCmdTransChar";
				break;
			}

			case eCmdTransFrameStart:
			{
				decodedName = "DecodedCmd = eCmdTransFrameStart";
				break;
			}

			case eCmdTransFrameStop:
			{
				decodedName = "DecodedCmd = eCmdTransFrameStop";
				break;
			}
			
			case eCmdTransTransChar:
			{
				decodedName = "DecodedCmd = eCmdTransTransChar";
				break;
			}
			
			case eCmdAckn:
			{
				decodedName = "DecodedCmd = eCmdAckn";
				break;
			}
			
  		    case eCmdNack:
			{
				decodedName = "DecodedCmd = eCmdNack";
				break;
			}
  		    
  		    case eCmdInitSwDownload:
			{
				decodedName = "DecodedCmd = eCmdInitSwDownload";
				break;
			}

  		    case eCmdSwDownloadPackage:
			{
				decodedName = "DecodedCmd = eCmdSwDownloadPackage";
				break;
			}
 
  		    case eCmdSystemReboot:
			{
				decodedName = "DecodedCmd = eCmdSystemReboot";
				break;
			}
 
  		    case eCmdWriteFileStart:
			{
				decodedName = "DecodedCmd = eCmdWriteFileStart";
				break;
			}

  		    case eCmdWriteFileData:
			{
				decodedName = "DecodedCmd = eCmdWriteFileData";
				break;
			}

  		    case eCmdWriteFileEnd:
			{
				decodedName = "DecodedCmd = eCmdWritefileEnd";
				break;
			}

  		    case eCmdReadFileStart:
			{
				decodedName = "DecodedCmd = eCmdReadFileStart";
				break;
			}

  		    case eCmdReadFileData:
			{
				decodedName = "DecodedCmd = eCmdReadFileData";
				break;
			}

  		    case eCmdReadFileEnd:
			{
				decodedName = "DecodedCmd = eCmdReadfileEnd";
				break;
			}

  		    case eCmdReadDirEntry:
			{
				decodedName = "DecodedCmd = eCmdReadDirEntry";
				break;
			}

  		    case eCmdDirEntryData:
			{
				decodedName = "DecodedCmd = eCmdDirEntryData";
				break;
			}

  		    case eCmdDelFile:
			{
				decodedName = "DecodedCmd = eCmdDelFile";
				break;
			}

  		    case eCmdFormatFlash:
			{
				decodedName = "DecodedCmd = eCmdFormatFlash";
				break;
			}

  		    case eCmdPrepareSwDownload:
			{
				decodedName = "DecodedCmd = eCmdPrepareSwDownload";
				break;
			}

  		    case eCmdGetSerialNbr:
			{
				decodedName = "DecodedCmd = eCmdGetSerialNbr";
				break;
			}

  		    case eCmdLed:
			{
				decodedName = "DecodedCmd = eCmdLed";
				break;
			}

  		    case eCmdGetFreq:
			{
				decodedName = "DecodedCmd = eCmdGetFreq";
				break;
			}
			
  		    case eCmdSetSec:
			{
				decodedName = "DecodedCmd = eCmdSetSec";
				break;
			}

		    default:
			{
				decodedName = "DecodedCmd = unknown (should not happen)";
				break;
			}
		}
		
		return decodedName;
	}

	/**
	 * Reads one directory entry: it sends eCmdReadDirEntry with the index byte from
	 * comTaskParam[0], and ends at eStateIdle when an eCmdDirEntryData reply arrives, whose
	 * payload is then in comTaskParam. Any getOuterData result other than 0 or 1 ends in
	 * eStateError without a retry; ComTask() restarts this machine for each further index.
	 */
	private int ComTaskDirEntry()
	{
		int res = 0;

		if (ComTaskStateLast != ComTaskState)
		{
			ComTaskStateLast = ComTaskState;
			printMsg(1, "DIR %s", getComTaskStateName() );
		}

		Faktor = 2;

		switch (ComTaskState)
		{
			case eStateStart:
			{
				// Kept for the log line printed when the entry arrives, since extractData
				// overwrites comTaskParam.
				smd.index = comTaskParam[0];

				writeCmdData(eCmdReadDirEntry, comTaskParam, 1);
				ComTaskState = eStatePutOuterData;
				break;
			}

			case eStateGetOuterData:
			{
				int activated = getOuterData();

				switch (activated) 
				{
					case 0:
					{
						break;
					}

					case 1:
					{
						ComTaskState = eStateDecodeCmd;
						break;
					}

					default:
					{
						ComTaskState = eStateError;
						break;
					}
				}
				break;
			}

			case eStatePutOuterData:
			{
				putOuterData();

				// Each send is followed by arming the receiver: getOuterData's next call only
				// resets and starts the timeout, so the reply is read from the step after that.
				smd.triggerStart = true;
				ComTaskState = eStateGetOuterData;
				break;
			}

			case eStateDecodeCmd:
			{
				// A frame that fails the checks is answered with a NACK after the UART is closed
				// and reopened, and the machine then waits for the next reply.
				if (extractData() != 0)
				{
					printMsg(1, "eError received");

					mainActivity.uart.closeUart();		
					Sleep(100);
					mainActivity.uart.openUart();

					writeCmdData(eCmdNack, comTaskParam, 0);
					ComTaskState = eStatePutOuterData;
					break;
				}

				printMsg(2, getDecodedCmdName());

				switch (iData[0])
				{
					case eCmdDirEntryData:
					{
						printMsg(1, "got entry data: index=%d", smd.index);

						ComTaskState = eStateIdle;
						break;
					}

					// The stick rejected the last frame: going to eStatePutOuterData without
					// calling writeCmdData sends oData again unchanged.
					case eCmdNack:
					{
						ComTaskState = eStatePutOuterData;
						break;
					}					

					// Any other reply code is answered with an empty NACK frame.
					default:
					{
						writeCmdData(eCmdNack, comTaskParam, 0);
						ComTaskState = eStatePutOuterData;
						break;
					}
				}
				break;
			}

			case eStateError:
			{
				res = -1;
				break;
			}
			
			case eStateIdle:
			{
				res = 1;
				break;
			}

			default:
			{
				ComTaskState = eStateError;
				break;
			}
		}		

		return res;
	}
	
	/**
	 * Sends a local app file to the stick: eCmdWriteFileStart carries the caller's parameters,
	 * each ACK with status 0 is answered with the next chunk of up to 1024 bytes, and the ACK
	 * after eCmdWriteFileEnd finishes at eStateIdle. Example: a 2500-byte file goes as 1024, 1024
	 * and 452 bytes, then the end frame, leaving fileSize 2500. errorCnt is reset only at the
	 * start, so its retries are shared by the whole transfer.
	 */
	private int ComTaskWriteFile()
	{
		int res = 0;
		
		if(ComTaskStateLast != ComTaskState)
		{
			ComTaskStateLast = ComTaskState;
			printMsg(1, "WR %s", getComTaskStateName() );
		}
		
		Faktor = 2;
		  
  	  	switch(ComTaskState)
  	  	{
  	  		case eStateStart:     
    	  	{
    	  		smd.errorCnt = 0;
    	  		smd.fileR = openFileR(fileName);
    	  		if(smd.fileR == null)
    	  		{
 				    printMsg(1, "Konnte die Datei: %s nicht oeffnen!",fileName);
 				    ComTaskState = eStateError;
    	  		}
    	  		else
    	  		{
    			    smd.transferReady = false;
    	  			fileSize = 0;
	 				// The caller's parameters are sent as they are; each decoded reply overwrites
	 				// comTaskParam afterwards.
	 				writeCmdData(eCmdWriteFileStart, comTaskParam, comTaskLength);
     			    ComTaskState = eStatePutOuterData;
    	  		}
    	  		break;
    	  	} 
  	  	  
    	  	case eStateGetOuterData:     
    	  	{
    	  		int activated = getOuterData();
    			switch(activated)
    			{
    				// A corrupt or partial reply gets a NACK and a UART reset while the count is
    				// below MAX_ERRORS; a timeout with nothing received (-1) fails at once.
    				case -2:
    				{
    					smd.errorCnt++;
    					if(MAX_ERRORS > smd.errorCnt)
    					{
    						printMsg(1, "errorCnt=%d max=%d",smd.errorCnt, MAX_ERRORS);
    						writeCmdData(eCmdNack, data, 0);
    						ComTaskState = eStatePutOuterData;
				  			mainActivity.uart.closeUart();		
				  			Sleep(100);
				  			mainActivity.uart.openUart();
    					}
    					else
    					{
    						ComTaskState = eStateError;
    					}
    					
    			    	break;
    				}
    				case -1:
    				{
    					ComTaskState = eStateError;
    					break;
    				}
    				
    				case 0:
    				{
    					break;
    				}
    				
    				case 1:
    				{
    					ComTaskState = eStateDecodeCmd;
    					break;
    				}
    	    	  
    				default:
    				{
    					ComTaskState = eStateError;
    					break;
    				}
    			}
    			break;
    	  		
    	  	}
    	  	
    	  	case eStatePutOuterData:   
    	  	{
    	  		putOuterData();		

    	  		smd.triggerStart = true;
    	  		ComTaskState = eStateGetOuterData;
    	  		break;
    	  	}
    	  	
    	  	case eStateDecodeCmd:      
    	  	{
    	  		int cnt = 0;
    	  		if(extractData() != 0)
    	  		{
    	  			mainActivity.uart.closeUart();			  
    	  			Sleep(100);
    	  			mainActivity.uart.openUart();

    	  			printMsg(1, "eError received");

				    writeCmdData(eCmdNack, comTaskParam, 0);		// 07 00 : nack 
    	  			ComTaskState = eStatePutOuterData;
			  		break;
    	  		}

    	  		switch(iData[0]) 
    	  		{
    	  			case eCmdAckn:
    	  			{
		    				// The status is the last 4 bytes of the ACK payload, big-endian; with
		    				// fewer than 4 bytes it stays -1, so an ACK without a status ends the
		    				// transfer just like a non-zero one.
		    				long stat = -1;
		    				if(comTaskLength >= 4)
		    				{
			  					stat = (0x000000ff & (long)comTaskParam[comTaskLength - 4]) << 24 | 
									   (0x000000ff & (long)comTaskParam[comTaskLength - 3]) << 16 | 
									   (0x000000ff & (long)comTaskParam[comTaskLength - 2]) << 8  | 
									   (0x000000ff & (long)comTaskParam[comTaskLength - 1]) << 0;
		    				}

			  				if(stat != 0)
			  				{
			  					smd.transferReady = true;			        
			  				}

			  				// transferReady is also set once the end frame is built, so the ACK to
			  				// eCmdWriteFileEnd arrives here and closes the file.
			  				if(smd.transferReady)
			  				{
			  					closeFileR(smd.fileR);
			  					smd.fileR = null;
			  	
			  					ComTaskState = eStateIdle;		  	  	
			  				}
			  				else
			  				{
				  				// Reads byte by byte, up to 1024 bytes; end of file or a read
				  				// error stops the chunk early, and a chunk of 0 bytes means the
				  				// file is finished.
				  				for (int i = 0; i < 1024; i++)
				  				{
				  					try
				  					{
										int v = smd.fileR.read();
										if (v < 0)
										{
											break;
										}
										data[i] = (byte)v;
				  					} 
				  					catch (IOException e)
				  					{
										e.printStackTrace();
										break;
				  					}
				  					cnt++;
				  				}

				  				if (cnt > 0)
				  				{
				  					fileSize += cnt;
				  					writeCmdData(eCmdWriteFileData, data, cnt);
				  				}
				  				else
				  				{
				  					writeCmdData(eCmdWriteFileEnd, data, 0);		// 0D 00 : Ende der Datei
				  					smd.transferReady = true;
				  				}
				  				ComTaskState = eStatePutOuterData;
			  				}
		    				
    	  				break;
    	  			}
    	  			
    	  			case eCmdNack:
    	  			{
    	  				ComTaskState = eStatePutOuterData;
    	  				break;
    	  			}
    					
    	  			default:
    	  			{
		    				writeCmdData(eCmdNack, comTaskParam, 0);		// 07 00 : nack 
		    				ComTaskState = eStatePutOuterData;
		    				break;
    	  			}
    	  		}
    	  		break;
    	  	}
    	  	
    	  	case eStateError:          
    	  	{
    	  		// Closes the input file if it is still open before reporting -1.
    	  		if(smd.fileR != null)
    	  		{
    	  			closeFileR(smd.fileR);
    	  			smd.fileR = null;
    	  		}
				res = -1;
    	  		break;
    	  	}

    	  	case eStateIdle:
    	  	{
    	  		res = 1;
 			    break;
    	  	}
    	  	
   			default:
			{
				ComTaskState = eStateError;
				break;
			}
  	  	}

		return res;
	}

	/**
	 * Fetches a file from the stick into local app storage under fileName. After
	 * eCmdReadFileStart, each eCmdReadFileData payload is appended to the file and answered with
	 * an ACK, and an ACK from the stick is answered with an ACK too. eCmdReadFileEnd closes the
	 * file, and once the ACK to it is sent the machine goes to eStateIdle without waiting for a
	 * reply. errorCnt is reset on each good frame, so MAX_ERRORS counts consecutive failures.
	 */
	private int ComTaskReadFile()
	{
		int res = 0;
		
		if(ComTaskStateLast != ComTaskState)
		{
			ComTaskStateLast = ComTaskState;
			printMsg(1, "RD %s", getComTaskStateName() );
		}
		
		Faktor = 2;
		  
  	  	switch(ComTaskState)
  	  	{
  	  		case eStateStart:     
    	  	{
    	  		smd.errorCnt = 0;
    	  		// MODE_PRIVATE replaces an existing local file of that name from this first step
    	  		// on, also when the transfer later fails.
    	  		smd.fileW = openFileW(fileName);
    	  		if(smd.fileW == null)
    	  		{
 				    printMsg(1, "Konnte die Datei: %s nicht oeffnen!",fileName);
 				    ComTaskState = eStateError;
    	  		}
    	  		else
    	  		{
    			    smd.transferReady = false;
    	  			fileSize = 0;
	 				writeCmdData(eCmdReadFileStart, comTaskParam, comTaskLength);
     			    ComTaskState = eStatePutOuterData;
    	  		}
    	  		break;
    	  	} 
  	  	  
    	  	case eStateGetOuterData:     
    	  	{
    	  		int activated = getOuterData();
    			switch(activated)
    			{
    				case -2:
    				{
    					smd.errorCnt++;
    					if(MAX_ERRORS > smd.errorCnt)
    					{
    						printMsg(1, "errorCnt=%d max=%d",smd.errorCnt, MAX_ERRORS);
    						writeCmdData(eCmdNack, data, 0);
    						ComTaskState = eStatePutOuterData;
				  			mainActivity.uart.closeUart();		
				  			Sleep(100);
				  			mainActivity.uart.openUart();
    					}
    					else
    					{
    						ComTaskState = eStateError;
    					}
    					
    			    	break;
    				}
    				// Unlike the write, a timeout with nothing received is retried as well, but no
    				// NACK is built: oData still holds the last frame built, and that frame is
    				// sent again.
    				case -1:
    	    		{  	  			
	    				smd.errorCnt++;
	    				if(MAX_ERRORS > smd.errorCnt)
	    				{
	    					printMsg(1, "errorCnt=%d max=%d",smd.errorCnt, MAX_ERRORS);

		    				ComTaskState = eStatePutOuterData;
			  				mainActivity.uart.closeUart(); 		
			  				Sleep(100);
			  				mainActivity.uart.openUart();
	    				}
	    				else
	    				{
	    					ComTaskState = eStateError;
	    				}
	    				
			    		break;
    	            }
    	  		
    				case 0:
    				{
    					break;
    				}
    				
    				case 1:
    				{
    					ComTaskState = eStateDecodeCmd;
    					break;
    				}
    	    	  
    				default:
    				{
    					ComTaskState = eStateError;
    					break;
    				}
    			}
    			break;
    	  		
    	  	}
    	  	
    	  	case eStatePutOuterData:   
    	  	{
    	  		putOuterData();		

    	  		// Set by eCmdReadFileEnd: the final ACK goes out and the command finishes without
    	  		// reading a reply.
    	  		if(smd.transferReady)
    	  		{
     			    ComTaskState = eStateIdle;
    	  		}
    	  		else
    	  		{
    	  			smd.triggerStart = true;
    	  			ComTaskState = eStateGetOuterData;
    	  		}
    	  		break;
    	  	}
    	  	
    	  	case eStateDecodeCmd:      
    	  	{
    	  		if(extractData() != 0)
    	  		{
    	  			mainActivity.uart.closeUart();			  
    	  			Sleep(100);
    	  			mainActivity.uart.openUart();
    	  			printMsg(1, "eError received");

	    			writeCmdData(eCmdNack, comTaskParam, 0);		// 07 00 : nack 
		    		ComTaskState = eStatePutOuterData;
			  		break;
    	  		}

    	  		smd.errorCnt = 0;
    	  		switch(iData[0])
    	  		{
    	  			case eCmdAckn:
    	  			{
			  			writeCmdData(eCmdAckn, data, 0);		// 06 00 : acknowledge 
			  			ComTaskState = eStatePutOuterData;
    	  				break;
    	  			}

    	  			case eCmdReadFileData:
    	  			{
						try
						{
							// Copies exactly comTaskLength bytes, so the file gets only the
							// payload and not the rest of the 2560-byte buffer.
							byte [] out = new byte[comTaskLength];
							int i;
							for(i = 0; i < comTaskLength; i++)
							{ 
								out[i] = comTaskParam[i];
							}
							smd.fileW.write(out);
							fileSize += i;
				
						} catch (IOException e)
						{
							// A chunk that can't be stored is not acknowledged: the transfer fails.
							e.printStackTrace();
							// A chunk that can't be stored gets no ACK; the error state then
							// closes the output file.
							ComTaskState = eStateError;
							break;
						}
 
			  			writeCmdData(eCmdAckn, data, 0);		// 06 00 : acknowledge 
			  			ComTaskState = eStatePutOuterData;
    	  				break;
    	  			}

    	  			case eCmdReadFileEnd:
    	  			{
			  			smd.transferReady = true;
						closeFileW(smd.fileW);
						smd.fileW = null;
			  			writeCmdData(eCmdAckn, data, 0);		// 06 00 : acknowledge 
			  			ComTaskState = eStatePutOuterData;
    	  				break;
    	  			}
    	  			
    	  			case eCmdNack:
    	  			{
    	  				ComTaskState = eStatePutOuterData;
    	  				break;
    	  			}
    					
    	  			default:
    	  			{
		    			writeCmdData(eCmdNack, comTaskParam, 0);		// 07 00 : nack 
		    			ComTaskState = eStatePutOuterData;
		    			break;
		    		}
    	  		}
    	  		break;
    	  	}
    	  	
    	  	case eStateError:          
    	  	{
    	  		if(smd.fileW != null)
    	  		{
    	  			closeFileW(smd.fileW);
    	  			smd.fileW = null;
    	  		}
    	  		res = -1;
    	  		break;
    	  	}

    	  	case eStateIdle:
    	  	{
    	  		res =1;
    	  		break;
    	  	}
    	  	
   			default:
			{
				ComTaskState = eStateError;
				break;
			}
  	  	}
  	  	return res;
	}

	/**
	 * Deletes a file on the stick using the arguments from comTaskParam as given; Faktor 10 gives
	 * a reply timeout of 1000 * 10 instead of 1000 * 2. An ACK ends at eStateIdle without a status
	 * check, and any receive failure ends at eStateError.
	 */
	private int ComTaskDelFile()
	{
		int res = 0;
		
		if(ComTaskStateLast != ComTaskState)
		{
			ComTaskStateLast = ComTaskState;
			printMsg(1, "DEL %s", getComTaskStateName() );
		}
		
		Faktor = 10;
		  
  	  	switch(ComTaskState)
  	  	{

  	  		case eStateStart:     
    	  	{
				writeCmdData(eCmdDelFile, comTaskParam, comTaskLength);

	  			ComTaskState = eStatePutOuterData;
 				break;
    	  	} 
  	  	  
    	  	case eStateGetOuterData:     
    	  	{
  				int activated = getOuterData();
  	  	  	
    	  		switch(activated)
    	  		{
   					case 0:
   					{
   						break;
   					}
   					
   					case 1:
   					{
   						ComTaskState = eStateDecodeCmd;
   						break;
   					}
   	    	  
   					default:
   					{
   						ComTaskState = eStateError;
   						break;
   					}
    	  		}
				break;
    	  	}
    	  	
    	  	case eStatePutOuterData:   
    	  	{
   	  			putOuterData();		

	  			smd.triggerStart = true;
	  			ComTaskState = eStateGetOuterData;
	  			break;
    	  	}
    	  	
    	  	case eStateDecodeCmd:      
    	  	{
    	  		if(extractData() != 0)
    	  		{
    	  			mainActivity.uart.closeUart();			  
    	  			Sleep(100);
    	  			mainActivity.uart.openUart();
    	  			printMsg(1, "eError received");

	    			writeCmdData(eCmdNack, comTaskParam, 0);		// 07 00 : nack 
		    		ComTaskState = eStatePutOuterData;
			  		break;
    	  		}

    	  		switch(iData[0])
    	  		{
    	  			case eCmdAckn:
    	  			{
			  			ComTaskState = eStateIdle;
    	  				break;
    	  			}
    	  			
    	  			case eCmdNack:
    	  			{
    	  				ComTaskState = eStatePutOuterData;
    	  				break;
    	  			}
    					
    	  			default:
    	  			{
		    			writeCmdData(eCmdNack, comTaskParam, 0);		// 07 00 : nack 
		    			ComTaskState = eStatePutOuterData;
		    			break;
		    		}
    	  		}
    	  		break;
    	  	}
		  	
    	  	case eStateError:          
    	  	{
    	  		res = -1;
    	  		break;
    	  	}

    	  	case eStateIdle:          
    	  	{
   		  		res =1;
    	  		break;
    	  	}

   			default:
			{
				ComTaskState = eStateError;
				break;
			}
  	  	}
		return res;
	}

	/**
	 * Formats the stick's flash with an empty request, using the longest reply timeout here, 1000
	 * * 30. An ACK finishes the command, a NACK resends the request, and any other reply is
	 * answered with a NACK.
	 */
	private int ComTaskFormatFfs()
	{
		int res = 0;
		
		if(ComTaskStateLast != ComTaskState)
		{
			ComTaskStateLast = ComTaskState;
			printMsg(1, "FMT %s", getComTaskStateName() );
		}
		
		Faktor = 30;
		  
  	  	switch(ComTaskState)
  	  	{

  	  		case eStateStart:     
    	  	{
				writeCmdData(eCmdFormatFlash, comTaskParam, 0);

	  			ComTaskState = eStatePutOuterData;
 				break;
    	  	} 
  	  	  
    	  	case eStateGetOuterData:     
    	  	{
  				int activated = getOuterData();
  	  	  	
    	  		switch(activated)
    	  		{
   					case 0:
   					{
   						break;
   					}
   					
   					case 1:
   					{
   						ComTaskState = eStateDecodeCmd;
   						break;
   					}
   	    	  
   					default:
   					{
   						ComTaskState = eStateError;
   						break;
   					}
    	  		}
				break;
    	  	}
    	  	
    	  	case eStatePutOuterData:   
    	  	{
   	  			putOuterData();		

	  			smd.triggerStart = true;
	  			ComTaskState = eStateGetOuterData;
	  			break;
    	  	}

    	  	case eStateDecodeCmd:      
    	  	{
    	  		if(extractData() != 0)
    	  		{
    	  			mainActivity.uart.closeUart();			  
    	  			Sleep(100);
    	  			mainActivity.uart.openUart();
    	  			
    	  			printMsg(1, "eError received");

	    			writeCmdData(eCmdNack, comTaskParam, 0);		// 07 00 : nack 
		    		ComTaskState = eStatePutOuterData;
			  		break;
    	  		}

    	  		switch(iData[0])
    	  		{
    	  			case eCmdAckn:
    	  			{
					  	ComTaskState = eStateIdle;
    	  				break;
    	  			
    	  			}
    	  			
    	  			case eCmdNack:
    	  			{
    	  				ComTaskState = eStatePutOuterData;
    	  				break;
    	  			}
    					
    	  			default:
    	  			{
		    			writeCmdData(eCmdNack, comTaskParam, 0);		// 07 00 : nack 
		    			ComTaskState = eStatePutOuterData;
		    			break;
		    		}
    	  		}
    	  		break;
    	  	}

    	  	case eStateError:          
    	  	{
    	  		res = -1;
    	  		break;
    	  	}

    	  	case eStateIdle:          
    	  	{
   	  			res =1;
    	  		break;
    	  	}

   			default:
			{
				ComTaskState = eStateError;
				break;
			}
  	  	}
		return res;
	}
	
	/**
	 * Sends eCmdPrepareSwDownload with no payload and finishes on the ACK; apart from the command
	 * byte and the log tag it runs like the format machine, with Faktor 2.
	 */
	private int ComTaskPrepareSwDownload()
	{
		int res = 0;
		
		if(ComTaskStateLast != ComTaskState)
		{
			ComTaskStateLast = ComTaskState;
			printMsg(1, "SW %s", getComTaskStateName() );
		}
		
		Faktor = 2;
		  
  	  	switch(ComTaskState)
  	  	{
  	  		case eStateStart:     
    	  	{
					writeCmdData(eCmdPrepareSwDownload, comTaskParam, 0);
					ComTaskState = eStatePutOuterData;
					break;
    	  	} 
  	  	  
    	  	case eStateGetOuterData:     
    	  	{
    			int activated = getOuterData();
    	  	  	
    	  		switch(activated)
    	  		{
    					case 0:
    					{
	    					break;
    					}
    					
    					case 1:
    					{
    						ComTaskState = eStateDecodeCmd;
    						break;
    					}
    	    	  
    					default:
    					{
    						ComTaskState = eStateError;
    						break;
    					}
    	  		}
    	  		break;
    	  	}
    	  	
    	  	case eStatePutOuterData:   
    	  	{
  	  			putOuterData();		

    	  		smd.triggerStart = true;
    	  		ComTaskState = eStateGetOuterData;
    	  		break;
    	  	}
    	  	
    	  	case eStateDecodeCmd:      
    	  	{
    	  		if(extractData() != 0)
    	  		{
    	  			mainActivity.uart.closeUart();			  
    	  			Sleep(100);
    	  			mainActivity.uart.openUart();

    	  			printMsg(1, "eError received");

	    			writeCmdData(eCmdNack, comTaskParam, 0);		// 07 00 : nack 
		    		ComTaskState = eStatePutOuterData;
			  		break;
    	  		}

    	  		switch(iData[0])
    	  		{
					  	case eCmdAckn:
					  	{
							ComTaskState = eStateIdle;
							break;
					  	}
					  	
					  	case eCmdNack:
					  	{
					  		ComTaskState = eStatePutOuterData;
	 				  		break;
					  	}
    	  				
    	  			
    	  			default:
    	  			{
		    			writeCmdData(eCmdNack, comTaskParam, 0);		// 07 00 : nack 
		    			ComTaskState = eStatePutOuterData;
		    			break;
		    		}
    	  		}
    	  		break;
    	  	}
		  	
    	  	case eStateError:          
    	  	{
    	  		res = -1;
    	  		break;
    	  	}

    	  	case eStateIdle:          
    	  	{
   	  			res =1;
    	  		break;
    	  	}

   			default:
			{
				ComTaskState = eStateError;
				break;
			}
  	  		}
		return res;
	}
	
	/**
	 * Asks for the serial number and keeps it in serialNbr. The reply is matched on its first byte
	 * before extractData runs, and a reply with the eCmdGetSerialNbr code, not an ACK, carries the
	 * number. On success comTaskParam is left as 00 00 00 00 with length 4; a reply that fails the
	 * checks leaves ff ff ff ff and ends in eStateError without a retry.
	 */
	int ComTaskGetSerialNbr()
	{
		int res = 0;
		
		if(ComTaskStateLast != ComTaskState)
		{
			ComTaskStateLast = ComTaskState;
			printMsg(1, "SNR %s", getComTaskStateName() );
		}
		
		Faktor = 2;
		  
	  	switch(ComTaskState)
	  	{
	  		case eStateStart:     
	  		{
	  	  	  	writeCmdData(eCmdGetSerialNbr, comTaskParam, 0);
	  	    	ComTaskState = eStatePutOuterData;
	  			break;
	  	  	} 
		  	  
	  		case eStateGetOuterData:     
	  	  	{
	  			int activated = getOuterData();
	  	  	  	
	  	  		switch(activated)
	  	  		{
	   					case 0:
	   					{
	  						break;
	  	    			}
	   					
	  					case 1:
	  					{
	  						ComTaskState = eStateDecodeCmd;
	  						break;
	  					}
	  	    	  
						default:
						{
							ComTaskState = eStateError;
							break;
	  					}
	  	  		}
	  			break;
	  	  	}
	  	  	
	   		case eStatePutOuterData:   
	  	  	{
	   	  		putOuterData();		
	  	  		smd.triggerStart = true;
	  	  		ComTaskState = eStateGetOuterData;
	  	  		break;
	  	  	}
	  	  	
	  	  	case eStateDecodeCmd:      
	  	  	{
	  			switch(iData[0])
	  	  		{
						// A NACK that fails the checks is answered with a NACK; one that passes
						// falls out of the block to the next assignment, which resends the last
						// request.
						case eCmdNack:
						{
							if(extractData() != 0)
							{
			    	  			mainActivity.uart.closeUart();			  
				    			Sleep(100);
				    			mainActivity.uart.openUart();

				    			printMsg(1, "eError received");
				    			writeCmdData(eCmdNack, comTaskParam, 0);		// 07 00 : nack 
					    		ComTaskState = eStatePutOuterData;
						  		break;
							}
						}
						ComTaskState = eStatePutOuterData;
						break;
						
						
						case eCmdGetSerialNbr:
						{
		  	  			if(extractData() != 0)
		  	  			{
		    	  			mainActivity.uart.closeUart();			  
			    			Sleep(100);
			    			mainActivity.uart.openUart();

			    			comTaskParam[0] = (byte)0xff;
			    			comTaskParam[1] = (byte)0xff;
			    			comTaskParam[2] = (byte)0xff;
			    			comTaskParam[3] = (byte)0xff;
			    			comTaskLength = 4;
		  	  				ComTaskState = eStateError;
		  	  			}
		  	  			else
		  	  			{
		  	  				// Writes a 0 byte at index 10 for a 10-byte payload and at index 18
		  	  				// otherwise; the string is built from comTaskLength bytes either way.
		  	  				if (comTaskLength == 10)
		  	  				{
		  	  					comTaskParam[10] = (byte)0x00;
		  	  				}
		  	  				else
		  	  				{
		  	  					comTaskParam[18] = (byte)0x00;
		  	  				}

		  	  				byte b;
		  	  				char c;

				  			serialNbr = "";
				  			// Each byte becomes the char with the same value from 0 to 255, so
				  			// 0x41 gives 'A'.
				  			for(int i = 0 ; i < comTaskLength; i++)
				  			{
					  			b = comTaskParam[i];
					  			c = (char)(0x000000ff & b);
			  		  			serialNbr += Character.toString(c);
				  			}
				  			comTaskParam[0] = 0x00; // Hier wird der Status gelöscht
				  			comTaskParam[1] = 0x00;
				  			comTaskParam[2] = 0x00;
				  			comTaskParam[3] = 0x00;
				  			comTaskLength = 4;
				  			ComTaskState = eStateIdle;
		  	  			}
		  	  	  		break;
		  	  		}

	   					// Any other first byte is answered with a NACK after a UART reset.
	   					default:
	   					{
			  	  			mainActivity.uart.closeUart();			  
			    			Sleep(100);
			    			mainActivity.uart.openUart();

			    			writeCmdData(eCmdNack, comTaskParam, 0);		// 07 00 : nack 
			    			ComTaskState = eStatePutOuterData;
			    			break;
	   					}
	  	  		}
	  	  		break;
	  	  	}

	  	  	case eStateError:          
	  	  	{
	  	  		res = -1;
	  	  		break;
	  	  	}

	  	  	case eStateIdle:          
	  	  	{
		  	  	res = 1;
	  	  		break;
	  	  	}

	 		default:
	  	  	{
				ComTaskState = eStateError;
				break;
	  	  	}
	  	  		}
		return res;
	}
	
	/**
	 * Combines the first 4 bytes, big-endian and unsigned, into frequency; for example 00 01 86 A0
	 * gives 100000. As a long it never turns negative: FF FF FF FF gives 4294967295.
	 */
	private void getFrequencyFromData(byte[] data)
	{
		frequency = (0x000000ff & (long)data[0]) << 24 | 
					(0x000000ff & (long)data[1]) << 16 | 
					(0x000000ff & (long)data[2]) << 8  | 
					(0x000000ff & (long)data[3]) << 0;	
	}
	
	/**
	 * Reads a frequency from the stick into the public field frequency, carried by a reply with
	 * the eCmdGetFreq code. On success the first 4 bytes of comTaskParam are zeroed, but
	 * comTaskLength keeps the reply's length.
	 */
	private int ComTaskGetFreq()
	{
		int res = 0;
		
		if(ComTaskStateLast != ComTaskState)
		{
			ComTaskStateLast = ComTaskState;
			printMsg(1, "FRQ %s", getComTaskStateName() );
		}
		
		Faktor = 2;
		  
	  	switch(ComTaskState)
	  	{
	  		case eStateStart:     
	  		{
		  	  	writeCmdData(eCmdGetFreq, comTaskParam, 0);

		  	  	ComTaskState = eStatePutOuterData;
		  		break;
	  	  	} 
		  	  
	  		case eStateGetOuterData:     
	  	  	{
	  			int activated = getOuterData();
	  	  	  	
	  	  		switch(activated)
	  	  		{
	   					case 0:
	   					{
	  						break;
	  	    			}
	   					
	  					case 1:
	  					{
	  						ComTaskState = eStateDecodeCmd;
	  						break;
	  					}
	  	    	  
						default:
						{
							ComTaskState = eStateError;
							break;
	  					}
	  	  		}
	  			break;
	  	  	}
	  	  	
	   		case eStatePutOuterData:   
	  	  	{
	   	  		putOuterData();		
	  	  		smd.triggerStart = true;
	  	  		ComTaskState = eStateGetOuterData;
	  	  		break;
	  	  	}
	  	  	
	  	  	case eStateDecodeCmd:      
	  	  	{
	  			switch(iData[0])
	  	  		{
						case eCmdNack:
						{
							if(extractData() != 0)
							{
			    	  			mainActivity.uart.closeUart();			  
				    			Sleep(100);
				    			mainActivity.uart.openUart();

				    			printMsg(1, "eError received");
				    			writeCmdData(eCmdNack, comTaskParam, 0);		// 07 00 : nack 
					    		ComTaskState = eStatePutOuterData;
						  		break;
							}
						}
						ComTaskState = eStatePutOuterData;
						break;
						
						
						case eCmdGetFreq:
						{
		  	  				if(extractData() != 0)
		  	  				{
			  	  				mainActivity.uart.closeUart();			  
				    			Sleep(100);
				    			mainActivity.uart.openUart();

		  	  					comTaskParam[0] = (byte)0xff;
		  	  					comTaskParam[1] = (byte)0xff;
		  	  					comTaskParam[2] = (byte)0xff;
		  	  					comTaskParam[3] = (byte)0xff;
		  	  					comTaskLength = 4;
				  				ComTaskState = eStateError;
		  	  				}
		  	  				else
		  	  				{
		  	  					getFrequencyFromData(comTaskParam);
		  	  			
		  	  					comTaskParam[0] = (byte)0x00;
		  	  					comTaskParam[1] = (byte)0x00;
		  	  					comTaskParam[2] = (byte)0x00;
		  	  					comTaskParam[3] = (byte)0x00;
				  				ComTaskState = eStateIdle;
		  	  				}
		  	  		
		  	  				break;
						}

	   					default:
	   					{
			  	  			mainActivity.uart.closeUart();			  
			    			Sleep(100);
			    			mainActivity.uart.openUart();

			    			printMsg(1, "eError received");
			    			writeCmdData(eCmdNack, comTaskParam, 0);		// 07 00 : nack 
			    			ComTaskState = eStatePutOuterData;
			    			break;
	   					}
	  	  		}
	  	  		break;
	  	  	}

	  	  	case eStateError:          
	  	  	{
	  	  		res = -1;
	  	  		break;
	  	  	}

	  	  	case eStateIdle:          
	  	  	{
	  	  		res = 1;
	  	  		break;
	  	  	}

	 		default:
	  	  	{
				ComTaskState = eStateError;
				break;
	  	  	}
	  	  	}
		return res;
	}

	/**
	 * Sends comTaskParam as eCmdLed and finishes when the stick ACKs. The ACK's payload is
	 * replaced by a 00 00 00 00 status of length 4; an ACK that fails the checks gives ff ff ff ff
	 * and eStateError.
	 */
	private int ComTaskSetLeds()
	{
		int res = 0;
		
		if(ComTaskStateLast != ComTaskState)
		{
			ComTaskStateLast = ComTaskState;
			printMsg(1, "LED %s", getComTaskStateName() );
		}
		
		Faktor = 2;
		  
	  	switch(ComTaskState)
	  	{

	  		case eStateStart:     
	  		{
		  	  	writeCmdData(eCmdLed, comTaskParam, comTaskLength);
	      
		  	  	ComTaskState = eStatePutOuterData;
		  		break;
	  	  	} 
		  	  
	  		case eStateGetOuterData:     
	  	  	{
	  			int activated = getOuterData();
	  	  	  	
	  	  		switch(activated)
	  	  		{
	   					case 0:
	   					{
	  						break;
	  	    			}
	   					
	  					case 1:
	  					{
	  						ComTaskState = eStateDecodeCmd;
	  						break;
	  					}
	  	    	  
						default:
						{
							ComTaskState = eStateError;
							break;
	  					}
	  	  		}
	  			break;
	  	  	}
	  	  	
	   		case eStatePutOuterData:   
	  	  	{
	   	  		putOuterData();		
	  	  		smd.triggerStart = true;
	  	  		ComTaskState = eStateGetOuterData;
	  	  		break;
	  	  	}
	  	  	
	  	  	case eStateDecodeCmd:      
	  	  	{
	  			switch(iData[0])
	  	  		{
						case eCmdAckn:
						{
							if(extractData() != 0)
							{
			    	  			mainActivity.uart.closeUart();			  
				    			Sleep(100);
				    			mainActivity.uart.openUart();

				    			comTaskParam[0] = (byte)0xff;
				    			comTaskParam[1] = (byte)0xff;
				    			comTaskParam[2] = (byte)0xff;
				    			comTaskParam[3] = (byte)0xff;
				    			comTaskLength = 4;
			  	  				ComTaskState = eStateError;
							}
							else
							{
								comTaskParam[0] = (byte)0x00;
		  	  	  				comTaskParam[1] = (byte)0x00;
		  	  	  				comTaskParam[2] = (byte)0x00;
		  	  	  				comTaskParam[3] = (byte)0x00;
		  	  	  				comTaskLength = 4; 
			  	  	    		ComTaskState = eStateIdle;
							}
		  	  	  			break;
						}
						
						case eCmdNack:
						{
							if(extractData() != 0)
							{
			    	  			mainActivity.uart.closeUart();			  
				    			Sleep(100);
				    			mainActivity.uart.openUart();

				    			printMsg(1, "eError received");
				    			writeCmdData(eCmdNack, comTaskParam, 0);		// 07 00 : nack 
					    		ComTaskState = eStatePutOuterData;
						  		break;
							}
						}
						ComTaskState = eStatePutOuterData;
						break;
						
	   					default:
	   					{
			  	  			mainActivity.uart.closeUart();			  
			    			Sleep(100);
			    			mainActivity.uart.openUart();

			    			writeCmdData(eCmdNack, comTaskParam, 0);		// 07 00 : nack 
	    	    			ComTaskState = eStatePutOuterData;
	    	    			break;
	   					}
	  	  		}
	  	  		break;
	  	  	}

	  	  	case eStateError:          
	  	  	{
	  	  		res = -1;
	  	  		break;
	  	  	}

	  	  	case eStateIdle:          
	  	  	{
		  	  	res = 1;
	  	  		break;
	  	  	}

	 		default:
	  	  	{
				ComTaskState = eStateError;
				break;
	  	  	}
	  	  	}
		return res;
	}
	
	/**
	 * Same flow as ComTaskSetLeds with eCmdSetSec, its payload taken from comTaskParam as the
	 * caller set it.
	 */
	private int ComTaskSetSec()
	{
		int res = 0;
		
		if(ComTaskStateLast != ComTaskState)
		{
			ComTaskStateLast = ComTaskState;
			printMsg(1, "SEC %s", getComTaskStateName() );
		}
		
		Faktor = 2;
		  
	  	switch(ComTaskState)
	  	{

	  		case eStateStart:     
	  		{
		  	  	writeCmdData(eCmdSetSec, comTaskParam, comTaskLength);

		  	  	ComTaskState = eStatePutOuterData;
		  		break;
	  	  	} 
		  	  
	  		case eStateGetOuterData:     
	  	  	{
	  			int activated = getOuterData();
	  	  	  	
	  	  		switch(activated)
	  	  		{
	   					case 0:
	   					{
	  						break;
	  	    			}
	   					
	  					case 1:
	  					{
	  						ComTaskState = eStateDecodeCmd;
	  						break;
	  					}
	  	    	  
						default:
						{
							ComTaskState = eStateError;
							break;
	  					}
	  	  		}
	  			break;
	  	  	}
	  	  	
	   		case eStatePutOuterData:   
	  	  	{
	   	  		putOuterData();		
	  	  		smd.triggerStart = true;
	  	  		ComTaskState = eStateGetOuterData;
	  	  		break;
	  	  	}
	  	  	
	  	  	case eStateDecodeCmd:      
	  	  	{
	  			switch(iData[0])
	  	  		{
						case eCmdAckn:
						{
							if(extractData() != 0)
							{
			    	  			mainActivity.uart.closeUart();			  
				    			Sleep(100);
				    			mainActivity.uart.openUart();

				    			comTaskParam[0] = (byte)0xff;
				    			comTaskParam[1] = (byte)0xff;
				    			comTaskParam[2] = (byte)0xff;
				    			comTaskParam[3] = (byte)0xff;
				    			comTaskLength = 4;
			  	  				ComTaskState = eStateError;
							}
							else
							{
								comTaskParam[0] = (byte)0x00;
		  	  	  				comTaskParam[1] = (byte)0x00;
		  	  	  				comTaskParam[2] = (byte)0x00;
		  	  	  				comTaskParam[3] = (byte)0x00;
		  	  	  				comTaskLength = 4; 
			  	  	    		ComTaskState = eStateIdle;
							}
		  	  	  			break;
						}
						
						case eCmdNack:
						{
							if(extractData() != 0)
							{
			    	  			mainActivity.uart.closeUart();			  
				    			Sleep(100);
				    			mainActivity.uart.openUart();

				    			printMsg(1, "eError received");
				    			writeCmdData(eCmdNack, comTaskParam, 0);		// 07 00 : nack 
					    		ComTaskState = eStatePutOuterData;
						  		break;
							}
						}
						ComTaskState = eStatePutOuterData;
						break;
						
	   					default:
	   					{
			  	  			mainActivity.uart.closeUart();			  
			    			Sleep(100);
			    			mainActivity.uart.openUart();

			    			writeCmdData(eCmdNack, comTaskParam, 0);		// 07 00 : nack 
	    	    			ComTaskState = eStatePutOuterData;
	   	    	    		break;
	   					}
	  	  		}
	  	  		break;
	  	  	}

	  	  	case eStateError:          
	  	  	{
	  	  		res = -1;
	  	  		break;
	  	  	}

	  	  	case eStateIdle:          
	  	  	{
		  	  	res = 1;
	  	  		break;
	  	  	}

	 		default:
	  	  	{
				ComTaskState = eStateError;
				break;
	  	  	}
	  	  	}
		return res;
	}
	
	/**
	 * Sends comTaskParam as eCmdRemote. On an ACK that passes the checks it finishes with the
	 * ACK's payload left in comTaskParam for the caller, unlike the LED and SEC commands, which
	 * overwrite it with a zero status.
	 */
	private int ComTaskRemoteControl()
	{
		int res = 0;
		
		if(ComTaskStateLast != ComTaskState)
		{
			ComTaskStateLast = ComTaskState;
			printMsg(1, "RC %s", getComTaskStateName() );
		}
		
		Faktor = 2;
		  
	  	switch(ComTaskState)
	  	{
	  		case eStateStart:     
	  		{
		  	  	writeCmdData(eCmdRemote, comTaskParam, comTaskLength);
	      
				ComTaskState = eStatePutOuterData;
		  		break;
	  	  	} 
		  	  
	  		case eStateGetOuterData:     
	  	  	{
	  			int activated = getOuterData();
	  	  	  	
	  	  		switch(activated)
	  	  		{
	   					case 0:
	   					{
	  						break;
	  	    			}
	   					
	  					case 1:
	  					{
	  						ComTaskState = eStateDecodeCmd;
	  						break;
	  					}
	  	    	  
						default:
						{
							ComTaskState = eStateError;
							break;
	  					}
	  	  		}
	  			break;
	  	  	}
	  	  	
	   		case eStatePutOuterData:   
	  	  	{
	   	  		putOuterData();		
	  	  		smd.triggerStart = true;
	  	  		ComTaskState = eStateGetOuterData;
	  	  		break;
	  	  	}
	  	  	
	  	  	case eStateDecodeCmd:      
	  	  	{
	  			switch(iData[0])
	  	  		{
						case eCmdAckn:
						{
							if(extractData() != 0)
							{
			    	  			mainActivity.uart.closeUart();			  
				    			Sleep(100);
				    			mainActivity.uart.openUart();

				    			comTaskParam[0] = (byte)0xff;
				    			comTaskParam[1] = (byte)0xff;
				    			comTaskParam[2] = (byte)0xff;
				    			comTaskParam[3] = (byte)0xff;
				    			comTaskLength = 4;
			  	  				ComTaskState = eStateError;
							}
							else
							{
			  	  	    		ComTaskState = eStateIdle;
							}
		  	  	  			break;
						}
						
						case eCmdNack:
						{
							if(extractData() != 0)
							{
			    	  			mainActivity.uart.closeUart();			  
				    			Sleep(100);
				    			mainActivity.uart.openUart();

				    			printMsg(1, "eError received");
				    			writeCmdData(eCmdNack, comTaskParam, 0);		// 07 00 : nack 
					    		ComTaskState = eStatePutOuterData;
						  		break;
							}
						}
						ComTaskState = eStatePutOuterData;
						break;
						
	   					default:
	   					{
			  	  			mainActivity.uart.closeUart();			  
			    			Sleep(100);
			    			mainActivity.uart.openUart();

			    			writeCmdData(eCmdNack, comTaskParam, 0);		// 07 00 : nack 
	    	    			ComTaskState = eStatePutOuterData;
	   	    	    		break;
	   					}
	  	  		}
	  	  		break;
	  	  	}

	  	  	case eStateError:          
	  	  	{
	  	  		res = -1;
	  	  		break;
	  	  	}

	  	  	case eStateIdle:          
	  	  	{
		  	  	res = 1;
	  	  		break;
	  	  	}

	 		default:
	  	  	{
				ComTaskState = eStateError;
				break;
	  	  	}
	  	  	}
		return res;
	}

	/**
	 * Runs one step of the selected command and is called by the polling thread. It returns 0 to
	 * be called again, 1 when done and -1 on failure, including when the UART can't be opened or
	 * the command is unknown.
	 */
	public int ComTask()
	{
		int ret;
		
		// The UART is opened once per command, at its first step; the machines close and reopen it
		// only to recover after a bad frame.
		if(ComTaskState == eStateStart)
		{
			if(mainActivity.uart.openUart() != 0)
			{
				printMsg(1, "Fehler beim oeffnen des COM-Ports");
				return -1;
			}
		}

		switch(ComTaskCommand)
		{
			// Runs ComTaskDirEntry once per entry, counting with index from 0, and hands each
			// entry's payload to sqkStick. After each entry the next request is built and sent at
			// once by calling the machine again from eStateStart, so the thread doesn't stop
			// between entries. The command ends with 1 at the ### marker, or when the entry for
			// index 127 arrives, which is not registered: so at most the 127 entries 0 to 126 are
			// registered.
			case eDir:
			{
				printMsg(3, "in eDir");
				if(ComTaskState == eStateStart)
					index = 0;
				ret = ComTaskDirEntry();
				if(ret == 1 && index < 127)
				{
					if (comTaskLength > 0)
					{
						// "###" markiert das Ende des Verzeichnisses
						if(0x23 == comTaskParam[0] && 0x23 == comTaskParam[1] && 0x23 == comTaskParam[2])
						{
							// The break leaves ret at 1, so the command finishes without
							// registering the marker entry.
							break;
						}
						else
						{
							mainActivity.sqkStick.registerDirEntry(comTaskParam, comTaskLength);
						}
					}
					
 					index++;
 					// comTaskParam now carries the request for the next index, overwriting the
 					// payload just registered.
 					comTaskParam[0] = (byte)index;
 					comTaskLength = 1;
 					ComTaskState = eStateStart;
 					// Returns 0 here, because a start step only builds the request, so the thread
 					// keeps polling.
 					ret = ComTaskDirEntry();
 				}
				break;
			}
			
			case eWrite:
			{
				printMsg(3, "in eWrite");
				ret = ComTaskWriteFile();
			    break;
			}
			
			case eRead:
			{
				printMsg(3, "in eRead");
				ret = ComTaskReadFile();
			    break;
			}
			
			case eDel:
			{
				printMsg(3, "in eDel");
				ret = ComTaskDelFile();
			    break;
			}
			
			case eFormat:
			{
				printMsg(3, "in eFormat");
				ret = ComTaskFormatFfs();
			    break;
			}
			
			case ePrepareDL:
			{
				printMsg(3, "in ePrepareDL");
				ret = ComTaskPrepareSwDownload();
			    break;
			}
			
			case eSNR:
			{
				printMsg(3, "in eSNRr");
				ret = ComTaskGetSerialNbr();
			    break;
			}
			
			case eLeds:
			{
				printMsg(3, "in eLeds");
				ret = ComTaskSetLeds();
			    break;
			}
			
			case eFreq:
			{
				printMsg(3, "in eFreq");
				ret = ComTaskGetFreq();
			    break;
			}
			
			case eSec:
			{
				printMsg(3, "in eSec");
				ret = ComTaskSetSec();
			    break;
			}
			
			case eRc:
			{
				printMsg(3, "in eRc");
				ret = ComTaskRemoteControl();
			    break;
			}
			
			default:
			{
				printMsg(1, "in unknown");
				ret = -1;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * State a command machine keeps between steps. The receiver fields (i, cnt, receiveStarted,
	 * isTrans, gotData, triggerStart, ti) belong to getOuterData; fileR, fileW and transferReady
	 * belong to the file transfers, errorCnt to their retries, and index to the directory log.
	 */
	public class SmData
	{
		public Timer ti = null;
		public int index = 0;
		/**
		 * Write position in iData for the frame being received.
		 */
		public int i = 0;
		/**
		 * Bytes read from the UART since the last trigger, counted whether they are inside a frame
		 * or not.
		 */
		public int cnt = 0;
		public boolean receiveStarted = false;
		public boolean gotData = false;
		public boolean isTrans = false;
		public boolean errorOccured = false;
		public boolean triggerStart = false;
		public FileInputStream fileR = null;
		public FileOutputStream fileW = null;
		public int errorCnt = 0;
		public boolean transferReady;
		
		SmData()
		{
			i = 0;
			cnt = 0;
			receiveStarted = false;
			isTrans = false;
			errorOccured = false;
			triggerStart = false;
			errorCnt = 0;
			transferReady = false;
		}
	}
	
    /**
     * Starts the polling thread on first use, and otherwise wakes it from the pause it took after
     * its last result; the command must be set up first, because the thread steps it right away.
     */
    public void activateComTaskThread()
    {
      if(!comTaskThread.isStarted)
      {
        //Den COM Thread starten
    	comTaskThread.start();
      }
      //Den COM Thread fortsetzen
      comTaskThread.resumeComThread();
    }
    
    /**
     * Stops the polling loop after its current step; a paused thread is woken so that it can exit.
     */
    public void terminateComThread()
    {
      //Veranlasst das der COM-Thread terminiert
      comTaskThread.exitComThread();
    }
}
