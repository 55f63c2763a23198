/*
 * Builds one semicolon-separated text record from a timestamp, a channel number and up to three
 * measured values, and appends it to a .txt file in a folder under the public Downloads directory.
 * Callers set the pending values with the add and set methods, then call saveDataToFile, which
 * writes the record and clears every pending field so the next record starts empty. readFromFile
 * returns the whole file and reuses the folder and file name stored by the most recent
 * saveDataToFile call.
 */
package com.app.marcin.tabactivity;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FileSave {

    private String sTimeToSave = "", sDataLineToSave = "";

    private String FOLDER = "/FOM2_data";
    private String FILE_NAME = "HBET0000";

    /**
     * Each value keeps its own leading ";", so a value that was never set still adds an empty
     * field and the columns stay in fixed positions.
     */
    private String moisture = ";", temperature = ";", salinity = ";";

    private File myFilePath;

    private String DIR;

    private boolean bExternalStorage, bInternalStorage;

    private File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    public void addMoistureToSave(String valueMoisture) {
        moisture = ";" + valueMoisture;
    }

    public void addTemperatureToSave(String valueTemperature) {
        temperature = ";" + valueTemperature;
    }

    public void addSalinityToSave(String valueSalinity) {
        salinity = ";" + valueSalinity;
    }

    public void setDataAndTime(String day, String month, String year, String hours, String minutes, String seconds) {
        // Parts are joined exactly as passed, with no zero padding, in the form day.month.year
        // hours:minutes:seconds.
        sTimeToSave = day + "." + month + "." + year + " " + hours + ":" + minutes + ":" + seconds;
    }

    public void saveDataToFile(String FileName, int channelNo) {
        try {
            FILE_NAME = FileName;

            myFilePath = new File(path.toString() + FOLDER);

            // Creates the folder and any missing parent folders on the first save.
            if (!myFilePath.exists()) {
                myFilePath.mkdirs();
            }

            // ".txt" is appended here, so a caller passing "run1" writes run1.txt.
            File myFile = new File(myFilePath, ("/" + FILE_NAME + ".txt"));

            // The true flag opens the file in append mode, so earlier lines are kept. Both are
            // closed even when the write fails.
            try (FileOutputStream fileOutputStream = new FileOutputStream(myFile, true);
                 OutputStreamWriter myOutWriter = new OutputStreamWriter(fileOutputStream)) {

                // Example: with channel 3, moisture "12.5" and no temperature or salinity set,
                // this writes the timestamp followed by ";3;12.5;;" and a newline.
                myOutWriter.append(sTimeToSave + ";" + channelNo + moisture + temperature + salinity + "\n");
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Fields are cleared whether or not the write succeeded, so the next record never repeats
        // these readings.
        sTimeToSave = "";
        sDataLineToSave = "";
        moisture = ";";
        temperature = ";";
        salinity = ";";
    }

    public String readFromFile() {

        try {

            // myFilePath is only set by saveDataToFile, so before any save it is null and the path
            // string starts with "null".
            try (FileInputStream fileInputStream = new FileInputStream(myFilePath + "/" + FILE_NAME + ".txt")) {
                InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String temp;

                while ( (temp = bufferedReader.readLine()) != null)
                {
                    // readLine strips line terminators, so "\n" is added back to keep one record
                    // per line.
                    stringBuilder.append(temp + "\n");
                }

                return stringBuilder.toString();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached when the file cannot be opened or read.
        return "";
    }
}
