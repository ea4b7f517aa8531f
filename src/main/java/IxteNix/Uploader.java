/*
 * Keeps two pending-upload queues, one for FTP and one for API transfers, each mirrored to its CSV
 * file (FTP.csv or API.csv) in Settings.getCurrentDir(). Reading replaces a list with the file's
 * records. Adding appends one entry and rewrites the whole file. The decrease methods pull high
 * retry counts back to 18. Reads, writes and adds lock the list itself, so they run one at a time
 * per queue; the FTP and API sides use separate locks and separate parsers.
 */
package IxteNix;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVRecord;

public class Uploader
{
	/**
	 * The list object is final because it doubles as the lock for its queue; its contents change
	 * in place through clear and add.
	 */
	public final ArrayList<FTPUpload> FTPUploads = new ArrayList<>();
	public final ArrayList<APIUpload> APIUploads = new ArrayList<>();
	public Thread FTPUploaderThread;
	public Thread APIUploaderThread;
	public long APIUploaderStarted;
	public long FTPUploaderStarted;
	/**
	 * Each queue has its own parser, so FTP and API file operations never share reader or printer
	 * state.
	 */
	private final CsvFileParser FTPCsvParser = new CsvFileParser();
	private final CsvFileParser APICsvParser = new CsvFileParser();
	
	public void ReadFTPCsv ()
	{
		synchronized (FTPUploads)
		{
			try
			{
				// The directory string is concatenated directly, so it must already end with a
				// separator for the file to land inside it.
				FTPCsvParser.OpenCsvFileReader (Settings.getCurrentDir ()+"FTP.csv", FTPUpload.FTP_FILE_HEADER);
				List<CSVRecord> csvRecords = FTPCsvParser.csvFileParser.getRecords ();
				// The list is cleared only after the file has been opened and parsed, so a failed
				// open leaves the in-memory entries untouched.
				FTPUploads.clear ();
				// The loop starts at 1, so the first parsed record never becomes an upload; an
				// empty or one-record file yields an empty list.
				for (int i=1; i < csvRecords.size (); i++)
				{
					FTPUpload row = new FTPUpload (csvRecords.get (i));
					FTPUploads.add (row);
				}
				FTPCsvParser.CloseCsvFileReader ();
			}
			catch (FileNotFoundException | NullPointerException ex)
			{
				// A missing file or a null from the parser leads to writing out the current list,
				// which recreates the file. The nested call re-enters the same monitor, which Java
				// allows.
				WriteFTPCsv ();
			}
			catch (Exception ex)
			{
				Main.getLogger ().error ("Error in ReadFTPCsv.", ex);
			}
		}
	}
	
	public void WriteFTPCsv ()
	{
		synchronized (FTPUploads)
		{
			try
			{

				// When OpenCsvFileWrite returns false, nothing is written and nothing is logged.
				if (FTPCsvParser.OpenCsvFileWrite (Settings.getCurrentDir ()+"FTP.csv", FTPUpload.FTP_FILE_HEADER))
				{
					for (FTPUpload row : FTPUploads)
					{
						// The full queue is printed each time, so the file is replaced wholesale
						// rather than appended to.
						FTPCsvParser.csvFilePrinter.printRecord (row.getArray ());
					}
					FTPCsvParser.CloseCsvFileWrite ();
				}
			}
			catch (Exception ex)
			{
				Main.getLogger ().error ("Error in WriteFTPCsv.", ex);
			}
		}
	}

	public void AddNewFTPFile (String filename, String rduid, long companyid, String directory)
	{

		synchronized (FTPUploads)
		{

			FTPUpload ftpfile = new FTPUpload (filename, rduid, companyid, directory);
			FTPUploads.add (ftpfile);
			// The write happens immediately, so every added file costs a rewrite of all FTP.csv
			// entries.
			WriteFTPCsv ();

		}
	}

	public void DecreasFTPRetryCount ()
	{
	    if (FTPUploads != null && FTPUploads.size () > 0)
        {
            for (int i=FTPUploads.size ()-1; i >= 0; i--)
            {
				FTPUpload row = FTPUploads.get (i);
				// Any count of 20 or more is set to 18; for example, 25 becomes 18 while 19 is
				// left as it is.
				if (row.getRetryCount () >= 20)
				{
				    FTPUploads.get (i).setRetryCount (18);
					Main.getLogger ().info ("Decreased ftp row :"+i+" file: "+ row.getFilename () +" to "+FTPUploads.get (i).getRetryCount ());
				}
		    }
	    }
	}

	public void ReadAPICsv ()
	{
		synchronized (APIUploads)
		{
			try
			{

				APICsvParser.OpenCsvFileReader (Settings.getCurrentDir ()+"API.csv", APIUpload.API_FILE_HEADER);
				List<CSVRecord> csvRecords = APICsvParser.csvFileParser.getRecords ();
				APIUploads.clear ();
				// As with FTP, the first record is skipped.
				for (int i=1; i < csvRecords.size (); i++)
				{
					APIUpload row = new APIUpload (csvRecords.get (i));
					APIUploads.add (row);
				}
				APICsvParser.CloseCsvFileReader ();
			}
			catch (FileNotFoundException | NullPointerException ex)
			{
				// A missing API.csv is recreated from the current list, as on the FTP side.
				WriteAPICsv ();
			}
			catch (Exception ex)
			{
				Main.getLogger ().error ("Error in ReadAPICsv.", ex);
			}
		}
	}

	public void WriteAPICsv ()
	{
		synchronized (APIUploads)
		{
			try
			{

				if (APICsvParser.OpenCsvFileWrite (Settings.getCurrentDir ()+"API.csv", APIUpload.API_FILE_HEADER))
				{
					for (APIUpload row : APIUploads)
					{
						APICsvParser.csvFilePrinter.printRecord (row.getArray ());
					}
					APICsvParser.CloseCsvFileWrite ();
				}
			}
			catch (Exception ex)
			{
				Main.getLogger ().error ("Error in WriteAPICsv.", ex);
			}
		}
	}

	public void AddNewAPIFile (String filename, String rduid, long companyid)
	{

		synchronized (APIUploads)
		{

			APIUpload apifile = new APIUpload (filename, rduid, companyid);
			APIUploads.add (apifile);
			// Every added API file triggers a full rewrite of API.csv.
			WriteAPICsv ();

		}
	}

	public void DecreasAPIRetryCount ()
	{
		if (APIUploads != null && APIUploads.size () > 0)
		{
			for (int i=APIUploads.size ()-1; i >= 0; i--)
			{
				APIUpload row = APIUploads.get (i);
				// The same cap as FTP applies: any count of 20 or more drops to 18.
				if (row.getRetryCount () >= 20)
				{
				    APIUploads.get (i).setRetryCount (18);
					Main.getLogger ().info ("Decreased api row :"+i+" file: "+row.getFilename () +" to "+APIUploads.get (i).getRetryCount ());
				}
			}
		}
	}

}
