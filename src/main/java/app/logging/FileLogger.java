package app.logging;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileLogger{
	/**
	 * Never throws; failures only go to the Android log and the entry is lost. Any style other
	 * than i, e or w writes no prefix.
	 */
	public static void log(char style, String line){
		// Points at the log file inside the app's external files directory
		File file = new File(Environment.getExternalStorageDirectory(),"Android/data/com.zennetec.launcher/files/logs.txt");
		// If createNewFile returns false, this entry is dropped without any message.
		try{
			// To Format the Date into a Specific Manner
			Date dateNow = new Date();
			SimpleDateFormat formatForDateNow = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ENGLISH);
			
			// It Checks If File is Made Already
			if(!file.exists()){
				// If Not it will Create the File
				if(file.createNewFile()){
					// Opens the new file for writing
					BufferedWriter writer = new BufferedWriter(new FileWriter(file, false));
					
					// Appends an Identifier at the line before writing
					switch (style){
						// The first entry gets no leading newline, so the file doesn't start with
						// a blank line.
						case 'i':
							writer.write("INFO: ");
							break;
						case 'e':
							writer.write("ERROR: ");
							break;
						case 'w':
							writer.write("WARNING: ");
							break;
					}
					
					// Appends the message at the Same Line
					writer.write(formatForDateNow.format(dateNow)+" - "+line);
					writer.flush();
					writer.close();
				}
				// Else if the File is Present
			}else{
				// Opens the existing file in append mode
				BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
				
				// Adds The Prefix into New Line After Appending the last Line
				switch (style){
					// The newline comes before each prefix, so the last entry has no trailing
					// newline.
					case 'i':
						writer.write("\nINFO: ");
						break;
					case 'e':
						writer.write("\nERROR: ");
						break;
					case 'w':
						writer.write("\nWARNING: ");
						break;
				}
				
				// Appends The Message To the Same Line
				writer.write(formatForDateNow.format(dateNow)+" - "+line);
				writer.flush();
				writer.close();
			}
		}catch (Exception e){
			// In case Something Goes Wrong it Logs it From Android Log
			Log.e("zennetec-LOG", e.toString());
		}
	}
}
