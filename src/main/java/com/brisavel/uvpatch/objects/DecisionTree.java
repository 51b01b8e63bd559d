/*
 * Picks a product code for a UV index and phototype from a JSON table in the app assets, and maps
 * product codes to display details. getProductFor turns both numbers into label strings, reads the
 * whole asset as text, and scans the rows for the first match. The code-to-details map is static
 * and built on the first getProductDefinition call. Any read or parse failure gives an empty
 * product code instead of an exception.
 */
package com.brisavel.uvpatch.objects;

import android.content.Context;

import com.brisavel.uvpatch.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONArray;

public class DecisionTree
{
    private static HashMap<String, ProductDetails> productDefinition;

    public static String getProductFor(Context context, int uvIndex, int phototype, int skinType)
    {
        String productCode;
        // For example, uvIndex 7 gives "Index 7"; the phototype label uses RomanNumeral's text for
        // the number.
        String uvIndexLabel = "Index "+String.valueOf(uvIndex);
        RomanNumeral romanFromPhototype = new RomanNumeral(phototype);
        String phototypeLabel = "Phototype "+romanFromPhototype.toString();

        // Stays empty when no row matches or any step below throws.
        productCode = "";
        try
        {
            String decisionTree = readDecisionTreeFromAssets(context);
            // The asset is an array of rows, each itself an array: element 0 holds the index
            // label, element 1 the phototype label and element 6 the product code.
            JSONArray jsonArray = new JSONArray(decisionTree);

            // The first entry of that UV index and phototype is read; it is the body product.
            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONArray dataArray = jsonArray.getJSONArray(i);

                // Matching is exact, so the labels must equal the asset text including case and
                // spaces.
                if (dataArray.getString(0).equals(uvIndexLabel) && dataArray.getString(1).equals(phototypeLabel))
                {
                    productCode = dataArray.getString(6);
                    break;
                }
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }

        return productCode;
    }

    /**
     * Joins every line of the asset with a newline added back; if reading fails, whatever was read
     * so far is returned and the JSON parse in getProductFor fails instead.
     */
    private static String readDecisionTreeFromAssets(Context context)
    {
        String decisionTree = "";
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open("decisiontree.json")));
            String mLine;
            while((mLine = reader.readLine()) != null)
                decisionTree+= mLine+"\n";
        }catch(IOException e)
        {
        }finally
        {
            if(reader != null)
            {
                try
                {
                    // Closing in finally releases the stream whether or not reading succeeded;
                    // close errors are ignored.
                    reader.close();
                }catch(IOException e)
                {
                }
            }
        }
        return decisionTree;
    }

    private static void initProductDefinitionsIfNeeded()
    {
        // Builds the map when it is missing or empty, so it is normally filled once per process.
        if(productDefinition == null || productDefinition.size() == 0)
        {
            productDefinition = new HashMap<>();
            productDefinition.put("P01", new ProductDetails("ANTHELIOS", "LAIT DERMO-PEDIATRICS\nSPF 50+", R.mipmap.p01));
            productDefinition.put("P02", new ProductDetails("ANTHELIOS", "CRÈME CONFORT\nSPF 50+", R.mipmap.p02));
            productDefinition.put("P03", new ProductDetails("ANTHELIOS", "HUILE NUTRITIVE CONFORT\nSPF 50+", R.mipmap.p03));
            productDefinition.put("P04", new ProductDetails("ANTHELIOS", "GEL-CRÈME TOUCHER SEC\nSPF 50+", R.mipmap.p04));
            productDefinition.put("P05", new ProductDetails("ANTHELIOS", "SPRAY ULTRA-LÉGER\nSPF 50+", R.mipmap.p05));
            productDefinition.put("P06", new ProductDetails("ANTHELIOS", "CRÈME CONFORT\nSPF 30", R.mipmap.p06));
            productDefinition.put("P07", new ProductDetails("ANTHELIOS", "LAIT VELOUTÉ\nSPF 30", R.mipmap.p07));
            productDefinition.put("P08", new ProductDetails("ANTHELIOS", "SPRAY ACTION FACILE\nSPF 30", R.mipmap.p08));
            productDefinition.put("P09", new ProductDetails("ANTHELIOS", "GEL-CRÈME TOUCHER SEC\nSPF 30", R.mipmap.p09));
            productDefinition.put("P10", new ProductDetails("ANTHELIOS", "FLUIDE EXTRÊME MAT\nSPF 30", R.mipmap.p10));
            productDefinition.put("P11", new ProductDetails("ANTHELIOS", "FLUIDE ULTRA-LÉGER\nSPF 50+", R.mipmap.p11));
        }
    }

    public static ProductDetails getProductDefinition(String productKey)
    {
        initProductDefinitionsIfNeeded();
        // Keys are upper-cased, so "p03" finds "P03"; an unknown key returns null, and productKey
        // must not be null.
        productKey = productKey.toUpperCase();
        return productDefinition.get(productKey);
    }

    /**
     * Display data for one product: a title, a two-line description split before the SPF, and a
     * mipmap resource id for its image.
     */
    public static class ProductDetails
    {
        public final String title;
        public String description;
        public int mipmapId;

        public ProductDetails(String title, String desc, int mipmapId)
        {
            this.title = title;
            this.description = desc;
            this.mipmapId = mipmapId;
        }
    }
}
