/*
 * Looks up a single product by its GTIN (UPC) in an atom product feed and maps the feed to one
 * Product. When that Product has an image link, the image is downloaded and decoded into a Bitmap
 * on the Product.
 */
package com.selriria.library.xml;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.selriria.library.domain.Product;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class GoogleProductParser extends Parser {
    final static private String TAG=GoogleProductParser.class.toString();

    public GoogleProductParser()
    {
        // The closing tags of these wrapper elements are not passed to the Product, so only leaf
        // elements such as title or price set its fields.
        super(new String[] {"entry","product","inventories","inventory","images"},
                null
        );
        elementToClass.put("feed", Product.class);
    }

    public Product getProduct(String UPC) {
        final String url = String.format("https://www.googleapis.com/shopping/search/v1/public/products?key=API_KEY&restrictBy=gtin:%s&alt=atom&country=US&maxResults=1&fields=entry/s:product(s:title,s:description,s:brand,s:inventories/s:inventory/s:price,s:images/s:image)",
            UPC);
        Product prod=null;
        try {
            // The query asks for maxResults=1, so the feed carries at most one entry for this
            // single Product.
            prod = (Product)getObjectFromUrl(url);
            if (prod != null) {
                if (prod.getImage_link() != null) {
                    getImage(prod);
                }
                Log.d(TAG, prod.toString());
            }
        }
        catch (Exception e)
        {
            Log.e(TAG,e.getMessage());
        }

        return prod;
    }

    /**
     * Any failure here leaves the bitmap unset. A malformed link returns before connecting, and
     * I/O errors are only logged.
     */
    private void getImage(Product prod) {
        URL img_value = null;
        try {
            img_value = new URL(prod.getImage_link());
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage());
            return;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)img_value.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap b = BitmapFactory.decodeStream(input);
            prod.setBmImg(b);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
