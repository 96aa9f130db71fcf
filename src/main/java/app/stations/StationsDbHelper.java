package app.stations;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StationsDbHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;

    private static String dbPath;
    private static String assetName;
    private final Context context;

    public StationsDbHelper(Context context) {
        super(context, "stations.db", null, DATABASE_VERSION);
        this.context = context;
        // dbPath and assetName are static, so each new helper overwrites the values seen by every
        // other instance.
        dbPath = resolveDbPath();
        assetName = findAssetName();
    }

    /**
     * Both hooks are empty because the schema and rows come from the copied asset file.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) { }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) { }

    //check assets and return the last recognized asset DB
    private String findAssetName() {
        // When several assets contain "stations_", the last one listed wins.
        String name = "";
        try {
            for (String asset : context.getAssets().list(""))
                if (asset.contains("stations_")) name = asset;
        } catch (IOException ignored) {
        }

        return name;
    }

    //check databases dir and create one if needed
    private String resolveDbPath() {
        String path = context.getApplicationInfo().dataDir + "/databases";

        File dbDir = new File(path);
        if (!dbDir.exists() || !dbDir.isDirectory())
            dbDir.mkdir();

        //append db and return
        return path + "/stations.db";
    }

    //check if the local db is older than the timestamp in the asset name
    private boolean isUpdateNeeded(File target) {
        if (target.isFile()) {
            // For "stations_123.db" the stamp is 123. It is compared with lastModified() in
            // milliseconds.
            String assetId = assetName.replace("stations_", "").replace(".db", "");
            long ts = Long.valueOf(assetId);
            // The copy is skipped only when the local file is strictly newer than the stamp. A
            // missing file always gets the copy.
            if (target.lastModified() > ts) {
                Log.d("TRENIT", "STATIONS DB IS UPTODATE");
                return false;
            }
        }

        Log.d("TRENIT", "STATIONS DB SHOULD BE UPDATED");
        return true;
    }

    //copy the db asset
    private boolean copyFromAssets(File target) {
        try (InputStream is = context.getAssets().open(assetName);
             OutputStream os = new FileOutputStream(target)) {

            byte[] buffer = new byte[1024];
            int length;
            // read() returns -1 at end of stream, and the loop also stops on 0.
            while ((length = is.read(buffer)) > 0)
                os.write(buffer, 0, length);

            os.flush();
            os.close();
            is.close();

        } catch (IOException e) {
            // A partial copy is removed, so the next open copies again.
            target.delete();
            return false;
        }

        Log.d("TRENIT", "STATIONS DB WAS UPDATED!");
        return true;
    }

    //handle database open, update and return
    public SQLiteDatabase openDatabase() {
        File target = new File(dbPath);
        // Any needed copy finishes before the open, so the read-only handle sees the current file.
        // A failed copy opens nothing.
        if (isUpdateNeeded(target) && !copyFromAssets(target))
            return null;

        return SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
    }

}
