/*
 * Stores downloaded diagnostics text in app-private files keyed by a CRC32 of the source URL, with
 * the save time and a lifetime encoded in each file name. A single shared instance must be
 * initialised with a Context before use; initialise scans the app's files for the cache extension
 * and fills a synchronized map from checksum to file name. cacheDiagnostics writes a file and
 * registers it in that map, getDiagnostics reads whatever file the map names, and
 * isDiagnosticsCached parses the name back through Descriptor to decide whether it is still fresh.
 */
package com.cyletix.vula.lib;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Utility class to make caching of diagnostics easier
 */
public class DiagnosticsCache {

    /**
     * Lifetime given to every file that cacheDiagnostics writes: 86400 seconds.
     */
    private final static Long CACHE_ONE_DAY_TIMEOUT = (long)60*60*24; // Cache for one day (seconds)
    /**
     * Default lifetime set by reset, kept when a parsed file name has no expiry field.
     */
    private final static Long CACHE_MAX_TIMEOUT = (long)60*60*24*30; // Cache for a max of 30 days (seconds)

    private final static String CACHE_FILE_EXTENTION = ".cache";

    private static DiagnosticsCache instance = null;

    private Context context = null;
    private Map<String, String> cacheFiles = null; // Name Map for all the cache files with key=crc 32 of URL


    /**
     * Worker class to help generate and parse the name of the cache file
     */
    public class Descriptor{

        private String mCrc32Name;
        private String mHash;

        private Long mCacheTime;
        private Long mCacheExpiry;

        Descriptor(){
        }

        /**
         * Splits on up to four dots. Example: "12345.0.1000.86400.cache" gives checksum 12345,
         * hash 0, time 1000 ms and expiry 86400 s, and the trailing "cache" is never read. Fields
         * past the last dot found keep their reset values, and a non-numeric time or expiry throws
         * NumberFormatException.
         */
        void initialiseFromFileName(String fileName){

            reset();
            int i = 0 ;
            int j = 0 ;

            int previousIndex = 0;
            while(i < 4){

                j = fileName.indexOf('.', previousIndex);
                if(j == -1){break;}

                switch (i){
                    case 0:
                        mCrc32Name = fileName.substring(previousIndex, j);
                        break;
                    case 1:
                        mHash = fileName.substring(previousIndex, j);
                        break;
                    case 2:
                        mCacheTime = Long.parseLong(fileName.substring(previousIndex, j));
                        break;
                   case 3:
                        mCacheExpiry = Long.parseLong(fileName.substring(previousIndex, j));
                        break;
                }

                previousIndex = j + 1;
                ++i;
            }
        }

        void initialiseFromUrl(String url){
            reset();
            mCrc32Name = crc32(url);
        }

        void reset(){
            mCrc32Name = "";
            mHash = "0";
            // Save time in epoch milliseconds, so a new descriptor is stamped with the current
            // moment.
            mCacheTime = new Date().getTime();
            mCacheExpiry = CACHE_MAX_TIMEOUT;
        }

        void setCacheExpiry(Long cacheExpiryTime){
            mCacheExpiry = cacheExpiryTime;
        }

        boolean hasExpired(){
            Date nowDate = new Date();
            Date expiryDate = new Date();

            // Cache time is in milliseconds, expiry in seconds
            expiryDate.setTime(mCacheTime + mCacheExpiry * 1000);
            // Example: a time of 1000 ms with an expiry of 86400 s gives an expiry moment of
            // 86,401,000 ms, and any later current time counts as expired.
            return nowDate.after(expiryDate);
        }

        @Override
        public String toString(){

            StringBuilder builder = new StringBuilder();

            builder.append(mCrc32Name);
            builder.append('.'); // Add separator
            builder.append(mHash);
            builder.append('.'); // Add separator
            builder.append(mCacheTime);
            builder.append('.'); // Add separator
            builder.append(mCacheExpiry);
            // Yields the crc32.hash.time.expiry.cache layout that initialiseFromFileName and
            // addFileToCache parse back.
            builder.append(".cache"); // Add extension

            return builder.toString();
        }

    }

    public static DiagnosticsCache getInstance(){

        // Created lazily without locking; the one instance is shared by all callers.
        if(instance == null){
            instance = new DiagnosticsCache();
        }
        return instance;
    }

    private boolean isInitialised(){

        return (this.context != null) && (cacheFiles != null);
    }

    /**
     * Initialises the cache
     * @param context
     */
    public void initialise(final Context context){

        // A second call keeps the first Context and map.
        if(isInitialised()){
            return;
        }

        this.context = context;
        // Build the list of cached files
        // Each cache file name has the form "crc32.hash.cacheDate.cacheExpiry.cache"
        String[] cachefilesList = this.context.fileList();

        cacheFiles = Collections.synchronizedMap(new HashMap<String, String>(cachefilesList.length));

        for (String fileName : cachefilesList){

            // Only names ending in .cache are indexed; if two files share a checksum, the one
            // listed later replaces the earlier one in the map.
            if(fileName.endsWith(CACHE_FILE_EXTENTION)){
                addFileToCache(fileName);
            }
        }

    }

    public void cacheDiagnostics(final String url, final String diagnostics){

        if((url == null) || (diagnostics == null)){
            return ;
        }

        FileOutputStream fileOutputStream = null;

        Descriptor fileDescriptor = new Descriptor();
        fileDescriptor.initialiseFromUrl(url);
        // Every written file gets the one-day lifetime, so isDiagnosticsCached reports it stale a
        // day after saving.
        fileDescriptor.setCacheExpiry(CACHE_ONE_DAY_TIMEOUT);

        try {

            fileOutputStream = context.openFileOutput(fileDescriptor.toString(), Context.MODE_PRIVATE);
            // getBytes encodes with the platform default charset.
            fileOutputStream.write(diagnostics.getBytes());
            fileOutputStream.close();
            // Registered only after a successful write; an IOException leaves the map as it was.
            addFileToCache(fileDescriptor.toString());

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String getDiagnostics(String url){


        if(url == null){
            return null;
        }
        // Needs initialise to have run, since the map is null before that. Age is not checked
        // here; freshness is decided only by isDiagnosticsCached.
        String fileName = cacheFiles.get(crc32(url));
        if(fileName == null){
            return null;
        }

        FileInputStream fileInputStream = null;

        try {

            fileInputStream = context.openFileInput(fileName);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));

            StringBuilder stringBuilder = new StringBuilder();
            String line;

            // Read to the end
            while ((line = bufferedReader.readLine()) != null) {
                // readLine drops line terminators, so the returned text has its lines joined with
                // no separators.
                stringBuilder.append(line);
            }

            bufferedReader.close();
            fileInputStream.close();

            return  stringBuilder.toString();

        } catch (FileNotFoundException e){
            // Return null if we don't find the cached diagnostics file
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    public boolean isDiagnosticsCached(String url){

        // A null URL hashes to "0", because no bytes are fed to the checksum.
        String key = crc32(url);

        if(cacheFiles.containsKey(key)){

            Descriptor descriptor = new Descriptor();

            descriptor.initialiseFromFileName(cacheFiles.get(key));

            return !descriptor.hasExpired();
        }

        return false;
    }


    private static String crc32(String text) {
        // Start Hashing
        CRC32 checksum = new CRC32();
        if(text != null) {
            for (int i = 0; i < text.length(); i++) {
                // CRC32.update(int) uses only the low eight bits, so each char contributes its low
                // byte; the result is printed as an unsigned decimal from 0 to 4294967295.
                checksum.update((int) text.charAt(i));
            }
        }
        // Generate crc32 code as a string
        return Long.toString(checksum.getValue());
    }


    private void addFileToCache(String fileName){

        String crc32Key;
        // The key is the text before the first dot, and a name with no dot is ignored.
        int i = fileName.indexOf('.');

        if(i > -1){

            crc32Key = fileName.substring(0, i);
            // A later name for the same key replaces the earlier one in the map.
            cacheFiles.put(crc32Key, fileName);
        }
    }


}
