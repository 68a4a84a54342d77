/*
 * Shows one store on the map. onCreate takes the title from the store JSON, places a marker at the
 * two coordinate extras and centres the camera on it at zoom 16. The other overrides pass the
 * activity lifecycle on to the MapView.
 */
package com.fenvibex.yilu.activity;

import android.os.Bundle;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one store on the map: a marker with the store's name at shop_position_x (latitude) /
 * shop_position_y (longitude), the camera centred on it. "result" is the store JSON: a get_store
 * item (shop_name) or a get_store_details object (name).
 */
public class MapActivity extends BaseActivity {

    private MapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Back();
        Line();
        String name = "";
        try {
            JSONObject store = new JSONObject(GetIntentData("result").toString());
            // If the JSON cannot be parsed, the title and the marker text stay "".
            name = store.has("shop_name") ? store.getString("shop_name") : store.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Title(name);

        mapView = (MapView) findViewById(R.id.map_view);
        // MapView needs every lifecycle call forwarded.
        mapView.onCreate(savedInstanceState);
        AMap aMap = mapView.getMap();
        // Both extras must be Double, or the casts throw; x is latitude and y is longitude.
        LatLng position = new LatLng((Double) GetIntentData("shop_position_x"), (Double) GetIntentData("shop_position_y"));
        // showInfoWindow opens the name bubble at once, without a tap.
        aMap.addMarker(new MarkerOptions().position(position).title(name)
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_on))).showInfoWindow();
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 16));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
}
