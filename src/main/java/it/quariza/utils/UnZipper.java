/*
 * Extracts a zip archive into a destination directory on an AsyncTask while holding a dim-screen
 * wake lock; the archive comes either as a file path or as an open stream. A static flag lets only
 * one extraction run at a time. The static entry points refuse to start while the flag is set,
 * unzip() sets it, and the task's onPostExecute clears it, notifies the shared static delegate and
 * releases the lock. The file task walks ZipFile entries. The stream task extends it, reads
 * entries in order from a ZipInputStream and reuses the same per-entry path checks and writing.
 */
package it.quariza.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class UnZipper
{
	private static final String TAG = "UnZip";

	/**
	 * Shared by every instance; it is true from unzip() until the task's onPostExecute runs.
	 */
	private static boolean instanceIsExtracting = false;
	private String mFile = null;
	private InputStream mInputStream = null;
	private String mDestinationPath;
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Static, so each new extraction replaces it, and onPostExecute notifies whichever delegate
	 * was stored last.
	 */
	private static UnZipperDelegate delegate;


	public interface UnZipperDelegate
	{
		public void unZipperFinishedExtracting( String file, String destinationPath );
	}
	
	
	private UnZipper( InputStream inputStream, String destinationPath )
	{
		mFile = null;
		mInputStream = inputStream;
		mDestinationPath = destinationPath;
	}


	private UnZipper( String file, String destinationPath )
	{
		mFile = file;
		mInputStream = null;
		mDestinationPath = destinationPath;
	}


	/**
	 * Returns false and does nothing while an extraction is running. Otherwise it stores the
	 * delegate, takes the wake lock and starts the background task, and it returns true before
	 * extraction finishes.
	 */
	public static boolean extractFileTo( Context ctx, String file, String destinationPath, UnZipperDelegate zipDelegate )
	{
		boolean retValue = false;

		if ( instanceIsExtracting == false )
		{
			retValue = true;
			UnZipper.delegate = zipDelegate;
			UnZipper instance = new UnZipper( file, destinationPath );
			instance.acquireWakeLock( ctx );
			instance.unzip();
		}

		return retValue;
	}
	
	
	/**
	 * Works like extractFileTo but for an already open stream. The stream is read on the
	 * background thread and closed in onPostExecute, and the delegate then receives a null file.
	 */
	public static boolean extractAssetTo( Context ctx, InputStream assetInputStream, String destinationPath, UnZipperDelegate zipDelegate )
	{
		boolean retValue = false;

		if ( instanceIsExtracting == false )
		{
			retValue = true;
			UnZipper.delegate = zipDelegate;
			UnZipper instance = new UnZipper( assetInputStream, destinationPath );
			instance.acquireWakeLock( ctx );
			instance.unzip();
		}

		return retValue;
	}


	private void acquireWakeLock( Context ctx )
	{
		PowerManager pm = (PowerManager) ctx.getSystemService( Context.POWER_SERVICE );
		// The lock is held until the task's onPostExecute calls dismissWakeLock.
		mWakeLock = pm.newWakeLock( PowerManager.SCREEN_DIM_WAKE_LOCK, "Issues WakeLock" );
		mWakeLock.acquire();
	}


	private void dismissWakeLock()
	{
		mWakeLock.release();
		mWakeLock = null;
	}


	public String getFile()
	{
		return mFile;
	}


	public static boolean isExtracting()
	{
		return instanceIsExtracting;
	}


	public String getDestinationPath()
	{
		return mDestinationPath;
	}


	/**
	 * A null stream selects the file task, which gets the path and the destination as parameters;
	 * otherwise the asset task reads mInputStream directly and gets only the destination.
	 */
	public void unzip()
	{
		if ( mInputStream == null )
		{
			String filePath = mFile;
			DLog.d( TAG, "unzipping " + mFile + " to " + mDestinationPath );
			instanceIsExtracting = true;
			new UnZipTask().execute( filePath, this.mDestinationPath );
		}
		else
		{
			DLog.d( TAG, "unzipping asset to " + mDestinationPath );
			instanceIsExtracting = true;
			new UnZipAssetTask().execute( this.mDestinationPath );
		}
	}


	private static final int EOF = -1;
	private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;


	/**
	 * Returns the copied byte count, or -1 when the count exceeds Integer.MAX_VALUE, for example
	 * for a 3 GB stream; the copyLarge it calls closes the output stream.
	 */
	private static int copydd( InputStream input, OutputStream output ) throws IOException
	{
		long count = copyLarge( input, output );

		if ( count > Integer.MAX_VALUE )
		{
			return -1;
		}

		return (int) count;
	}


	/**
	 * Applies the same -1 rule as copydd, but for a file target.
	 */
	private static int copy( InputStream input, File output ) throws IOException
	{
		long count = copyLarge( input, output );

		if ( count > Integer.MAX_VALUE )
		{
			return -1;
		}

		return (int) count;
	}


	private static long copyLarge( final InputStream input, File output ) throws IOException
	{
		return copyLarge( input, output, new byte[ DEFAULT_BUFFER_SIZE ] );
	}


	/**
	 * Errors while opening, reading or writing are logged and rethrown as IOException. Flush and
	 * close may also throw.
	 */
	private static long copyLarge( final InputStream input, File output, byte[] buffer ) throws IOException
	{
		long count = 0;
		int n = 0;
		
		FileOutputStream out = null;

		try
		{
			// FileOutputStream creates or truncates the target, so an existing file at that path
			// is overwritten.
			out = new FileOutputStream( output );

			while ( EOF != ( n = input.read( buffer ) ) )
			{
				out.write( buffer, 0, n );
				count += n;
			}
		}

		catch ( Exception ex )
		{
			DLog.e( "UNZIPPER", "file non trovato" );
			throw new IOException( ex );
		}

		finally
		{
			if ( out != null )
			{
				out.flush();
				out.close();
			}
		}

		return count;
	}


	private static long copyLarge( final InputStream input, final OutputStream output ) throws IOException
	{
		return copyLarge( input, output, new byte[ DEFAULT_BUFFER_SIZE ] );
	}


	/**
	 * Closes output after the loop, but not when a read or write throws; input is left open either
	 * way.
	 */
	private static long copyLarge( final InputStream input, final OutputStream output, byte[] buffer ) throws IOException
	{
		long count = 0;
		int n = 0;

		while ( EOF != ( n = input.read( buffer ) ) )
		{
			output.write( buffer, 0, n );
			count += n;
		}
		output.close();
		return count;
	}


	private class UnZipTask extends AsyncTask<String, Void, Boolean>
	{
		/**
		 * Any exception aborts the remaining entries and returns false, and files already written
		 * stay on disk.
		 */
		@SuppressWarnings( "rawtypes" )
		@Override
		protected Boolean doInBackground( String... params )
		{
			String filePath = params[ 0 ];
			String destinationPath = params[ 1 ];

			File archive = new File( filePath );
			ZipFile zipfile = null;

			try
			{
				zipfile = new ZipFile( archive );
				for ( Enumeration e = zipfile.entries(); e.hasMoreElements(); )
				{
					ZipEntry entry = (ZipEntry) e.nextElement();
					unzipEntry( zipfile, entry, destinationPath );
				}

			}
			catch ( Exception e )
			{
				DLog.e( TAG, "Error while extracting file " + archive );
				DLog.e( TAG, "message: " + e.getMessage() );
				return false;
			}
			finally
			{
				if ( zipfile != null )
				{
					try
					{
						zipfile.close();
					}
					catch ( IOException e )
					{
						// ignored
					}
				}
			}

			return true;
		}


		/**
		 * Runs on the main thread. The flag is cleared before the delegate call, so the delegate
		 * may start a new extraction. The delegate is called whatever the result is.
		 */
		@Override
		protected void onPostExecute( Boolean result )
		{
			instanceIsExtracting = false;
			delegate.unZipperFinishedExtracting( UnZipper.this.getFile(), UnZipper.this.getDestinationPath() );
			UnZipper.this.dismissWakeLock();
		}


		/**
		 * Wraps the entry stream in a buffer and hands it to the stream overload, which closes it
		 * after copying.
		 */
		protected void unzipEntry( ZipFile zipfile, ZipEntry entry, String outputDir ) throws IOException
		{
			InputStream iStream = zipfile.getInputStream( entry );
			BufferedInputStream bufIStream = null;
			bufIStream = new BufferedInputStream( iStream );
			unzipEntry( bufIStream, entry, outputDir );

			iStream.close();
			bufIStream.close();
		}


		/**
		 * Checks the target path first. It then creates the directory for a directory entry, or
		 * the parent directories for a file entry, and copies the entry's bytes into the file.
		 */
		protected void unzipEntry( BufferedInputStream inputStream, ZipEntry entry, String outputDir ) throws IOException
		{
			// entries whose name points outside the destination directory are skipped
			if ( !isInside( new File( outputDir ), new File( outputDir, entry.getName() ) ) )
			{
				DLog.w( TAG, "Skipping entry outside destination: " + entry );
				return;
			}

			if ( entry.isDirectory() )
			{
				createDir( new File( outputDir, entry.getName() ) );
				return;
			}

			File outputFile = new File( outputDir, entry.getName() );
			if ( !outputFile.getParentFile().exists() )
			{
				createDir( outputFile.getParentFile() );
			}

			DLog.v( TAG, "Extracting: " + entry );

			try
			{
				UnZipper.copy( inputStream, outputFile );
			}

			finally
			{
				inputStream.close();
				inputStream.close();

				System.gc();
			}
		}


		/**
		 * Canonical paths resolve '..' and symlinks, and the appended separator keeps a sibling
		 * such as /data/outside from matching /data/out. With outputDir /data/out, the entry ../x
		 * resolves to /data/x and is rejected.
		 */
		protected boolean isInside( File dir, File file ) throws IOException
		{
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();

			return filePath.equals( dirPath ) || filePath.startsWith( dirPath + File.separator );
		}


		protected void createDir( File dir )
		{
			// Returning early matters because mkdirs returns false for a directory that already
			// exists.
			if ( dir.exists() )
			{
				return;
			}

			DLog.v( TAG, "Creating dir " + dir.getName() );

			// A failed mkdirs is only logged; writing into the missing directory then fails inside
			// copyLarge, which throws.
			if ( !dir.mkdirs() )
			{
				DLog.d( TAG, "mkdir torno false" );
			}
		}
	}


	/**
	 * Reads entries in stream order rather than through ZipFile. It reuses the parent's
	 * onPostExecute after closing the asset stream.
	 */
	private class UnZipAssetTask extends UnZipTask
	{
		@Override
		protected Boolean doInBackground( String... params )
		{
			String destinationPath = params[ 0 ];
			
			ZipInputStream zip = new ZipInputStream( new BufferedInputStream( mInputStream ) );

			ZipEntry ze = null;
			
			try
			{
				// Each read from zip stops at the end of the current entry, so each pass of the
				// loop copies exactly one entry.
				while ( ( ze = zip.getNextEntry() ) != null )
				{
					// the entry stream must not close the shared zip stream
					unzipEntry( new BufferedInputStream( zip )
					{
						@Override
						public void close()
						{
						}
					}, ze, destinationPath );
				}
			}
			catch ( IOException ex )
			{
				return false;
			}
			finally
			{
				try
				{
					zip.close();
				}
				catch ( IOException e )
				{
					// ignored
				}
			}

			return true;
		}
		

		@Override
		protected void onPostExecute( Boolean result )
		{
			try
			{
				// Closed on the main thread, before the parent clears the flag and notifies the
				// delegate.
				mInputStream.close();
			}
			catch ( IOException ex )
			{
				ex.printStackTrace();
			}

			super.onPostExecute( result );
		}

	}

}
