/*
 * Base class that turns Android typed-array resources into the list items shown for an ECU. Each
 * builder reads a top-level array whose entries reference string arrays. It makes one item per
 * entry, tagged with the given system name and id, and recycles the TypedArray before returning.
 */
package tools.powersports.motorscan.ecu;

import android.content.res.Resources;
import android.content.res.TypedArray;

import tools.powersports.motorscan.Motorscan;
import tools.powersports.motorscan.adapter.ECUInfoItem;
import tools.powersports.motorscan.adapter.ParameterItem;
import tools.powersports.motorscan.helper.PreferencesManager;

public class ECU
{

    protected ECUInfoItem[] getECUInfoList( int id,String systemName,String systemId){

        Resources resToUse = Motorscan.getStaticResources();

        TypedArray array = resToUse.obtainTypedArray(id);
        final int arraySize = array.length();
        final ECUInfoItem[] list = new ECUInfoItem[arraySize];

        for (int i = 0; i < arraySize; ++i) {
            final int itemResId = array.getResourceId(i, 0);
            String[] info = resToUse.getStringArray(itemResId);
            // Each referenced array needs at least two strings, and unlike the parameter builder
            // nothing here catches a shorter row.
            list[i] = new ECUInfoItem(info[0],  info[1],systemName,systemId);
        }

        array.recycle();
        return list;
    }

    protected ParameterItem[] getParametersList(String systemName,String systemId,int id,String unit) {

        Resources resToUse = Motorscan.getStaticResources();

        TypedArray array = resToUse.obtainTypedArray(id);

        final int arraySize = array.length();

        final ParameterItem[] list = new ParameterItem[arraySize];


        // A malformed row stops the parsing; the remaining entries stay null
        try {
            for (int i = 0; i < arraySize; ++i) {
                final int itemResId = array.getResourceId(i, 0);
                String[] params = resToUse.getStringArray(itemResId);
                ParameterItem param ;
                // Length is tested first, so unit is only dereferenced for five-string rows. Those
                // rows use index 4 instead of index 2 under the imperial setting, while a
                // four-string row always uses index 2.
                if(params.length == 5 && unit.equals(PreferencesManager.UNIT_IMPERIAL)){

                    param = new ParameterItem(systemName, systemId, params[0], params[1],params[4],params[3]);

                }else {

                    param = new ParameterItem(systemName, systemId, params[0], params[1],params[2],params[3]);

                }

                list[i] = param;
            }

        }catch (ArrayIndexOutOfBoundsException e){
            e.printStackTrace();
        }

        array.recycle();
        return list;
    }


}
