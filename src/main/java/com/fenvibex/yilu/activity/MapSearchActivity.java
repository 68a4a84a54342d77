/*
 * Lets the user pick a nearby place on an AMap 2D map and hands its coordinates and title back to
 * the calling screen. onCreate forwards the map's lifecycle and calls initMap, which hooks the
 * camera listener and runs initLocation. initLocation starts a one-shot, high-accuracy location
 * client and makes this activity the map's location source. A location fix centres the camera at
 * zoom 14, stores the province and runs searchPois, and every finished camera move drops a marker
 * at the new centre and searches again. Replies arrive asynchronously in onPoiSearched, which
 * fills the list only for the latest query, and tapping a row returns that place and closes the
 * screen.
 */
package com.fenvibex.yilu.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.fenvibex.yilu.R;
import com.fenvibex.yilu.adapter.PoiResultAdapter;
import com.fenvibex.yilu.base.BaseActivity;

import java.util.List;

public class MapSearchActivity extends BaseActivity implements
		AMapLocationListener, AMap.OnCameraChangeListener, LocationSource,
		PoiSearch.OnPoiSearchListener {

	/**
	 * Both views are looked up in onCreate, and mapView must be created there before initMap asks
	 * it for the map.
	 */
	MapView mapView;
	ListView listView;

	private AMapLocationClient locationClient;
	private LocationSource.OnLocationChangedListener locationChangedListener;
	/**
	 * The centre of the next search, set from a location fix or from the camera target; searchPois
	 * reads it, so it must be set before a search runs.
	 */
	private LatLng currentLatLng;

	/**
	 * Passed as the second argument of the query in searchPois and reset to empty by initMap.
	 */
	private String keyword = "";

	private AMap aMap;

	/**
	 * The most recent query. onPoiSearched compares each reply's query with it so that replies to
	 * older searches are dropped.
	 */
	private PoiSearch.Query poiQuery;
	private PoiSearch poiSearch;
	private PoiResult poiResult;
	/**
	 * The rows currently in the list; the item click listener indexes into it by list position.
	 */
	private List<PoiItem> poiItems;

	private PoiResultAdapter adapter;

	/**
	 * Taken from the last location fix and used as the city scope of the query; it stays null
	 * until a fix arrives.
	 */
	private String province;

	/**
	 * Only the first call gets the map, registers the camera listener and starts location; the
	 * keyword is cleared on every call.
	 */
	private void initMap() {
		if (aMap == null) {
			aMap = mapView.getMap();
			aMap.setOnCameraChangeListener(this);
			initLocation();
		}
		keyword = "";
	}

	/**
	 * The client is created and started only once. setOnceLocation(true) means each startLocation
	 * yields one fix, while the style and location-source setup below runs on every call.
	 */
	private void initLocation() {

		if (locationClient == null) {
			// 初始化client
			locationClient = new AMapLocationClient(getApplicationContext());
			// 设置定位参数
			AMapLocationClientOption locationOption = new AMapLocationClientOption();
			// 设置定位监听
			locationClient.setLocationListener(this);
			// 只定位一次
			locationOption.setOnceLocation(true);
			// 设置定位模式为高精度模式
			locationOption
					.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			// 设置定位参数
			locationClient.setLocationOption(locationOption);
			// 启动定位
			locationClient.startLocation();
		}

		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.mipmap.location_marker));
		myLocationStyle.strokeColor(Color.BLACK);
		// Alpha 100 out of 255 gives a semi-transparent blue accuracy circle.
		myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));
		myLocationStyle.strokeWidth(1.0f);

		aMap.setMyLocationStyle(myLocationStyle);
		aMap.setLocationSource(this);// 设置定位监听
		aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
		aMap.setMyLocationEnabled(true);// 显示定位层并可触发定位
	}

	/**
	 * Builds page 0 with up to 20 results within 5000 m of currentLatLng, scoped to province, and
	 * sends it asynchronously. Each call replaces poiQuery, so any reply still in flight no longer
	 * matches it.
	 */
	protected void searchPois() {
		aMap.setOnMapClickListener(null);

		poiQuery = new PoiSearch.Query("", keyword, province);
		poiQuery.setPageSize(20);
		poiQuery.setPageNum(0);

		LatLonPoint llp = new LatLonPoint(currentLatLng.latitude,currentLatLng.longitude);
		
		poiSearch = new PoiSearch(this, poiQuery);
		poiSearch.setOnPoiSearchListener(this);
		// 设置搜索区域为以llp点为圆心，其周围5000米范围
		poiSearch.setBound(new PoiSearch.SearchBound(llp, 5000, true));
		poiSearch.searchPOIAsyn();

	}

	/**
	 * The map calls this once its location layer is enabled. It relies on initLocation having
	 * created the client before enabling that layer.
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		locationChangedListener = listener;
		locationClient.startLocation();
	}

	/**
	 * Stops and destroys the client and drops it, so a later startLocation has no client to call.
	 */
	@Override
	public void deactivate() {
		locationChangedListener = null;
		if (locationClient != null) {
			locationClient.stopLocation();
			locationClient.onDestroy();
		}
		locationClient = null;
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {

	}

	/**
	 * The camera animation started in onLocationChanged also ends here, so the area reached by a
	 * fix is searched a second time around the exact camera target.
	 */
	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {

		currentLatLng = cameraPosition.target;
		// Clears earlier markers so that only the marker at the current centre stays on the map.
		aMap.clear();
		aMap.addMarker(new MarkerOptions().position(currentLatLng));

		searchPois();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Back();

		Title(getResources().getString(R.string.wdwz));

		mapView = (MapView) findViewById(R.id.map_local);
		listView = (ListView) findViewById(R.id.map_list);

		mapView.onCreate(savedInstanceState);

		initMap();
	}

	@Override
	protected void onDestroy() {
		locationClient.onDestroy();
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		//有坐标
		if (locationChangedListener != null && aLocation != null) {
			// An error code of 0 marks a successful fix; failed fixes are ignored and trigger no
			// search.
			if (aLocation != null && aLocation.getErrorCode() == 0) {
				locationChangedListener.onLocationChanged(aLocation);

				currentLatLng = new LatLng(aLocation.getLatitude(),
						aLocation.getLongitude());

				// Zooms to level 14 over 1000 ms with no completion callback.
				aMap.animateCamera(
						CameraUpdateFactory.newLatLngZoom(currentLatLng, 14),
						1000, null);

				// The province is set before searchPois so that the query carries it.
				province = aLocation.getProvince();
				
				searchPois();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		locationClient.stopLocation();
		mapView.onPause();
	}

	@Override
	public void onPoiItemSearched(PoiItem poiItem, int rCode) {

	}

	@Override
	public void onPoiSearched(PoiResult pResult, int rCode) {
		// 1000 is the success code. The other codes only write a log line and leave the list as it
		// was.
		if (rCode == 1000) {
			if (pResult != null && pResult.getQuery() != null) {
				// Drops any reply whose query is not the one sent last by searchPois.
				if (pResult.getQuery().equals(poiQuery)) {
					poiResult = pResult;
					List<PoiItem> pois = poiResult.getPois();
					poiResult.getSearchSuggestionCitys();
					// An empty or null result leaves the previous list, adapter and poiItems in place.
					if (pois != null && pois.size() > 0) {
						poiItems = pois;
						// A new adapter replaces the list's contents rather than appending to it.
						adapter = new PoiResultAdapter(this, poiItems);
						listView.setAdapter(adapter);
						
						listView.setOnItemClickListener(new PoiItemClickListener());
					}
				}
			}
		} else if (rCode == 27) {
			Log.e("mapsearch=====>", "error_network");
		} else if (rCode == 32) {
			Log.e("mapsearch=====>", "error_key");
		} else {
			Log.e("mapsearch=====>", "error_other："+rCode);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		locationClient.startLocation();
		mapView.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	private class PoiItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent data = new Intent();
			
			// Latitude is sent as position_x and longitude as position_y.
			data.putExtra("position_x", poiItems.get(position).getLatLonPoint().getLatitude());
			data.putExtra("position_y", poiItems.get(position).getLatLonPoint().getLongitude());
			data.putExtra("addre", poiItems.get(position).getTitle());
			
			// Returns position_x/position_y as doubles and addre as the POI title to the caller.
			setResult(RESULT_OK, data);
			
			finish();
		}
	}
}
