/*
 * Opens a catalog SQLite database found through FileLoader and reads one item together with its
 * prices and taxes per currency. Catalogs in the assets are first copied to the external files
 * directory so SQLite can open them as a normal file; filesystem catalogs are opened in place. The
 * helper never creates or upgrades a schema, so the file must already contain the items and
 * currencies tables. The item query builds its column list from the currencies table, and each
 * read closes the database when it is done.
 */
package com.tallera.android.lib.cart;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tallera.android.lib.files.FileLoader;
import com.tallera.android.lib.files.Location;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class CartItemsDBHelper extends SQLiteOpenHelper {

    /**
     * The path may be null when catalogFile is null or the location is not resolved, in which case
     * the helper opens an in-memory database.
     */
    public static CartItemsDBHelper newInstance(Context context, String catalogFile, FileLoader.RemoteListener remoteListener){
        String databaseFile = getDatabaseFile(context, catalogFile, remoteListener);
        return new CartItemsDBHelper(context, databaseFile);
    }

    private static String getDatabaseFile(Context context, String catalogFile, FileLoader.RemoteListener remoteListener){
        String ret = null;
        if(catalogFile!=null){
            // Location and path are resolved through FileLoader with the same arguments; the
            // location picks how the path is used.
            Location location = FileLoader.getInstance().getLocation(context, catalogFile, remoteListener);
            String path = FileLoader.getInstance().getPath(context, catalogFile, remoteListener);
            if(location!=null){
                switch (location){
                    case ASSETS:
                        //Assets are copied to external storage so they can be opened as a database
                        try {
                            // The copy keeps catalogFile as a relative name under the external
                            // files directory and is rewritten on every call.
                            File dirToCopy = new File(context.getExternalFilesDir(null), catalogFile);
                            InputStream is = context.getAssets().open(path);
                            FileUtils.copyInputStreamToFile(is, dirToCopy);
                            ret = dirToCopy.getAbsolutePath();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If copying fails, the plain asset path is returned instead.
                            ret = path;
                        }
                        break;
                    case FILESYSTEM:
                        // Any other location leaves ret null; the null check above keeps the
                        // switch from being reached with a null enum.
                        ret = path;
                        break;
                }
            }
        }
        return ret;
    }

    public static final int DATABASE_VERSION = 1;
    public static final String TABLE_NAME_ITEMS = "items";
    public static final String TABLE_NAME_CURRENCIES = "currencies";

    public static final String COLUMN_NAME_CURRENCY = "currency";

    private CartItemsDBHelper(Context context, String dbFilePath){
        super(context, dbFilePath, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

    /**
     * Returns null when no row has the given id or when any step throws.
     */
    public TalleraCartItem getItem(String idItem){
        TalleraCartItem ret = null;

        try {
            List<String> currencies = getAllCurrencyCodes();

            List<String> priceColumns = new ArrayList<String>();
            List<String> taxesColumns = new ArrayList<String>();
            List<String> columns = new ArrayList<String>();

            columns.add("id");
            columns.add("ean");
            columns.add("custom_id");
            columns.add("name");
            columns.add("icon");
            columns.add("page");
            columns.add("unit");
            columns.add("country_tax_id");
            // Each currency code adds two columns. Example: currencies EUR and USD add price_EUR,
            // price_USD, tax_EUR and tax_USD after the fixed columns, in that order.
            for(String currency : currencies){
                String priceColumn = "price_"+currency;
                priceColumns.add( priceColumn );
                taxesColumns.add( "tax_"+currency );
            }
            columns.addAll( priceColumns );
            columns.addAll( taxesColumns );
            Cursor cursor = getReadableDatabase().query(TABLE_NAME_ITEMS, columns.toArray(new String[columns.size()]),
                    "id = ? ", new String[]{idItem}, null, null, null);
            if(cursor.moveToFirst()){
                String id = cursor.getString( cursor.getColumnIndex("id") );
                String ean = cursor.getString( cursor.getColumnIndex("ean") );
                String customId = cursor.getString( cursor.getColumnIndex("custom_id") );
                String name = cursor.getString( cursor.getColumnIndex("name") );
                String icon = cursor.getString( cursor.getColumnIndex("icon") );
                String page = cursor.getString( cursor.getColumnIndex("page") );
                String unit = cursor.getString( cursor.getColumnIndex("unit") );
                String countryTaxId = cursor.getString( cursor.getColumnIndex("country_tax_id") );

                Map<String, Float> pricesPerCurrency = new HashMap<String, Float>();
                Map<String, Float> taxesPerCurrency = new HashMap<String, Float>();

                for(String currency : currencies){
                    String priceColumn = "price_"+currency;
                    String taxColumn = "tax_"+currency;
                    float price = 0f;
                    float tax = 0f;
                    // A currency with no matching column gives getColumnIndex -1, getFloat throws
                    // and the catch leaves the value at 0.
                    try {
                        price = cursor.getFloat(cursor.getColumnIndex(priceColumn));
                    } catch (Exception e) { }
                    try {
                        tax = cursor.getFloat(cursor.getColumnIndex(taxColumn));
                    } catch (Exception e) { }

                    pricesPerCurrency.put(currency, price);
                    taxesPerCurrency.put(currency, tax);
                }

                ret = new TalleraCartItem(id, ean, customId, name, icon, page, unit, pricesPerCurrency, taxesPerCurrency, countryTaxId);
            }
            cursor.close();
            // Closing here also closes the connection the helper caches, so the next
            // getReadableDatabase call opens it again.
            getReadableDatabase().close();
        } catch (Exception e) {
            ret = null;
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Called from getItem; it closes the database before getItem's own query, which then reopens
     * it. On any error it returns the codes read so far, possibly none, and the item comes back
     * with empty price and tax maps.
     */
    private List<String> getAllCurrencyCodes(){
        List<String> ret = new ArrayList<String>();
        try {
            // Every column is selected, but only the currency column is read from each row.
            Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_NAME_CURRENCIES, null);
            while (cursor.moveToNext()){
                String currencyCode = cursor.getString( cursor.getColumnIndex(COLUMN_NAME_CURRENCY) );
                ret.add(currencyCode);
            }
            cursor.close();
            getReadableDatabase().close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  ret;
    }

}
