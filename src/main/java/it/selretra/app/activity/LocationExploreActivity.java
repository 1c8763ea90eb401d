/*
 * Lets the user pick a place and returns it to the caller as a Venue. The search box in the action
 * bar uses PlaceAutoCompleteAdapter, which is built around venueAdapter, the adapter shown in the
 * result list. A tap in either the dropdown or the list, with network available, sends the item's
 * id to the API client; placeDetailsCallback then copies the reply into a Venue, sets RESULT_OK
 * with a "venue" extra and finishes. The API client is built in onCreate, and the a(...) overrides
 * give it to the autocomplete adapter or clear it. A receiver registered in onCreate and
 * unregistered in onDestroy switches between the list and the error text as connectivity changes.
 * onCreateOptionsMenu styles the search box and starts a thread that fills in a starting address
 * through addressHandler.
 */
package it.selretra.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SearchView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.f;
import com.google.android.gms.common.api.g;
import com.google.android.gms.location.places.d;
import com.google.android.gms.location.places.e;
import com.google.android.gms.location.places.j;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.selretra.app.R;
import it.selretra.app.adapter.PlaceAutoCompleteAdapter;
import it.selretra.app.adapter.VenueSearchAdapter;
import it.selretra.app.analytics.AnalyticsTracker;
import it.selretra.app.analytics.UmengAnalytics;
import it.selretra.app.bean.Venue;
import it.selretra.app.framework.util.NetworkUtil;
import it.selretra.app.resources.XmlMapParser;
import it.selretra.app.util.AddressHelper;
import it.selretra.app.util.Logger;
import it.selretra.app.widgets.CustomToast;
import it.selretra.app.widgets.SelretraTextView;

import java.util.ArrayList;
import java.util.Map;

/**
 * 位置搜索器
 */
public class LocationExploreActivity extends BaseActivity
		implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	/**
	 * Covers every longitude and latitudes from -85 to 85, and is given to
	 * PlaceAutoCompleteAdapter as its bounds.
	 */
	private static final LatLngBounds worldBounds = new LatLngBounds(new LatLng(-85, -180), new LatLng(85, 180));
	/**
	 * Set to this activity in onCreate; the listeners, callback and background thread all read it.
	 */
	Context context;
	/**
	 * Assigned only in onCreateOptionsMenu, so addressHandler and the search-icon listener depend
	 * on the menu having been created.
	 */
	SearchView.SearchAutoComplete searchAutoComplete;
	private SearchView searchView;
	private ListView resultList;
	private SelretraTextView promptMsgView;
	private SelretraTextView errorMsgView;

	/**
	 * 输入框的适配器, 搜索Google地点自动补全
	 */
	private PlaceAutoCompleteAdapter autoCompleteAdapter;
	/**
	 * 结果列表的适配器
	 */
	private VenueSearchAdapter venueAdapter;
	
	/** Google API 的client, 用于查询地点 */
	protected GoogleApiClient apiClient;
	
	/**
	 * 监听网络状态改变
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Visibility here mirrors the initial choice made in onCreate, keeping the list and
			// the error text mutually exclusive.
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				Logger.logDebug("LocationExploreActivity", ">>> Device data changed");
				// Uses the activity's context field, not the receiver's context parameter.
				if (NetworkUtil.isNetworkAvailable(LocationExploreActivity.this.context)) {
					resultList.setVisibility(View.VISIBLE);
					errorMsgView.setVisibility(View.GONE);
				} else {
					resultList.setVisibility(View.GONE);
					errorMsgView.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	/**
	 * 点击搜索结果时候的事件
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		/**
		 * 当用户点击具体的搜索结果的时候, 执行的操作
		 */
		@Override
		public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Without network the tap only logs the analytics event below, which is logged in both
			// cases.
			if (NetworkUtil.isNetworkAvailable(context)) {
				// 获得地点的id, 查询地点详情
				final String placeId = String.valueOf(venueAdapter.getVenue(position).label);
				// The same listener serves the dropdown and the list, and in both cases position
				// is looked up in venueAdapter. The reply arrives later in placeDetailsCallback.
				j.e.a(apiClient, placeId).a(placeDetailsCallback);
			}

			AnalyticsTracker.logEvent(context, "Click_LocationExplore_AutoCompleteItem");
		}
	};

	/**
	 * 选择搜索目标地点之后, 调用Google的API
	 * Google返回的是一个异步的场所缓冲器 (PlaceBuffer)
	 */
	private g<e> placeDetailsCallback = new g() {
		@Override
		public final void a(f placeResult) {

			// places.a() is called on both exit paths below, each time after the last read from
			// places.
			e places = (e) placeResult;
			Logger.logDebug("LocationExploreActivity", ">>> result status : " + places.b().toString());

			// 加载预先定义好的Google地点类别映射
			Map<String, String> idTypeMap = XmlMapParser.parseMap(context);
			// On failure it shows a toast and returns without setResult, so the screen stays open
			// for another choice.
			if (!places.b().e()) {
				Logger.logError("LocationExploreActivity", ">>> Request did not complete successfully");
				// 提示请求超时
				new CustomToast(context).showShort(R.string.places_api_request_timeout);
				places.a();
				return;
			}
			// Only the first entry of the reply is used.
			d place = places.b(0);
			Logger.logDebug("LocationExploreActivity", ">>> place : " + place.toString());

			// Vibin场所
			Intent intent = new Intent();
			Venue venue = new Venue();
			// 转换名
			venue.name = place.v().toString();
			// 转换地址
			venue.address = place.w() != null ? place.w().toString() : null;
			// 转换的电话
			venue.phoneNumber = place.u() != null ? place.u().toString() : null;
			// 转换网站
			if (place.j() != null) {
				venue.website = place.j().toString();
			}
			// 转换经纬度
			venue.latitude = place.g().latitude;
			venue.longitude = place.g().longitude;

			StringBuilder idStringBuilder = new StringBuilder();
			// Each numeric type is looked up by its decimal string. A type missing from idTypeMap
			// is skipped. For types mapped to X and Y the loop builds "X|Y|".
			for (int type : place.c()) {
				Logger.logDebug("LocationExploreActivity", "type : " + type);
				String mappedType = idTypeMap.get(String.valueOf(type));
				if (mappedType != null) {
					idStringBuilder.append(mappedType).append("|");
				}
			}
			// 转换类别
			if (idStringBuilder.length() > 0) {
				// Drops the trailing separator, for example "X|Y|" becomes "X|Y". If no type was
				// mapped, venue.types is never assigned.
				idStringBuilder.deleteCharAt(idStringBuilder.length() - 1);
				venue.types = idStringBuilder.toString();
				Logger.logDebug("LocationExploreActivity", "types : " + venue.types);
			}
			// The caller reads the Venue under the key "venue" from the result intent.
			intent.putExtra("venue", venue);
			setResult(RESULT_OK, intent);
			places.a();

			finish();
		}
	};
	/**
	 * 接收后台线程得到的地址, 显示到输入框的Handler
	 */
	private Handler addressHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			// Only what == 1 is handled, which is the only value the background thread sends.
			switch (msg.what) {
				case 1:
					String addressStr = msg.getData().getString("address");
					// 将得到的地址赋给用户输入的显示区域
					if (!TextUtils.isEmpty(addressStr)) {
						searchAutoComplete.setText(addressStr);
					}
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_explore);
		context = this;
		// apiClient is null on every new instance, so onCreate always builds it here.
		if (apiClient == null) {
			buildApiClient();
		}

		// 设置界面
		resultList = (ListView) findViewById(R.id.lv_venue_search_result);
		promptMsgView = (SelretraTextView) findViewById(R.id.vtv_prompt_msg);
		errorMsgView = (SelretraTextView) findViewById(R.id.vtv_error_msg);
		// Sets the initial visibility; connectivityReceiver keeps it up to date afterwards.
		if (NetworkUtil.isNetworkAvailable(this)) {
			errorMsgView.setVisibility(View.GONE);
			resultList.setVisibility(View.VISIBLE);
		} else {
			errorMsgView.setVisibility(View.VISIBLE);
			resultList.setVisibility(View.GONE);
		}
		// 结果列表, 初始为空
		venueAdapter = new VenueSearchAdapter(this, new ArrayList<>());
		resultList.setAdapter(venueAdapter);
		// The prompt is shown in place of the list while venueAdapter has no items.
		resultList.setEmptyView(promptMsgView);

		// 输入框的自动补全Adapter
		autoCompleteAdapter = new PlaceAutoCompleteAdapter(this, worldBounds, venueAdapter);
		// 网络状态改变, 修改结果列表和错误提示信息
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 友盟统计访问数量和时长
		UmengAnalytics.onPageStart("LocationExploreActivity");
		UmengAnalytics.onResume(context);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 友盟 停止统计页面访问
		UmengAnalytics.onPageEnd("LocationExploreActivity");
		UmengAnalytics.onPause(context);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The up arrow shown here is handled in onOptionsItemSelected, which finishes without a
		// result.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * 创建选项菜单的时候
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_location_explore, menu);

		MenuItem searchItem = menu.findItem(R.id.action_search);
		// The menu item must declare a SearchView action view, or this cast fails.
		searchView = (SearchView) searchItem.getActionView();
		// 获得输入编辑框
		searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
		// 用户点击自动补全框中的关闭按钮
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public final boolean onClose() {
				AnalyticsTracker.logEvent(context, "Click_LocationExplore_TopBarClearTextIcon");
				// Returning false lets SearchView run its default close behaviour of clearing and
				// dismissing the field.
				return false;
			}
		});
		// Keeps the search field expanded instead of collapsed to an icon.
		searchView.setIconifiedByDefault(false);

		SpannableStringBuilder ssb = new SpannableStringBuilder(getResources().getString(R.string.hint_search_venue));

		// 设置搜索图标, 点击时隐藏软键盘
		final ImageView magImage = (ImageView) searchView.findViewById(R.id.search_mag_icon);
		magImage.setImageResource(R.drawable.ic_search_venue);
		magImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsTracker.logEvent(context, "Click_LocationExplore_TopBarSearchIcon");
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				// Only hides the keyboard; no search is started from here.
				imm.hideSoftInputFromWindow(searchAutoComplete.getWindowToken(), 0);
			}
		});
		final ImageView closeImage = (ImageView) searchView.findViewById(R.id.search_close_btn);
		closeImage.setImageResource(R.drawable.ic_clean_venue);

		// 设置搜索框的背景
		View plateView = searchView.findViewById(R.id.search_plate);
		plateView.setBackgroundResource(R.drawable.bg_auto_complete);

		// 输入框颜色和字体大小
		searchAutoComplete.setTextColor(getResources().getColor(R.color.bg_venue_explore_font_color));
		searchAutoComplete.setTextSize(14.0F);
		searchAutoComplete.setHint(ssb);
		searchAutoComplete.setHintTextColor(getResources().getColor(R.color.bg_venue_explore_hint_color));

		// 为输入框设置适配器
		searchAutoComplete.setOnItemClickListener(itemClickListener);
		searchAutoComplete.setAdapter(autoCompleteAdapter);

		// 为列表设置点击监听
		resultList.setOnItemClickListener(itemClickListener);
		searchAutoComplete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsTracker.logEvent(context, "Type_LocationExplore_TopBarEditText");
			}
		});


		// 如果有地址传递过来, 将此地址作为初始地址, 显示到用户输入框
		// 如果没有, 根据传入的经纬度或者当前地点得到地址, 作为初始值
		new Thread(new Runnable() {
			@Override
			public final void run() {
				Intent intent = getIntent();
				long lat = intent.getLongExtra("lat", 0);
				long lng = intent.getLongExtra("lng", 0);
				String addressString = intent.getStringExtra("full_address");
				if (TextUtils.isEmpty(addressString)) {
					double latitudeDouble, longitudeDouble;
					if (lat == 0 && lng == 0) {
						// 根据网络定位得到当前地点的经纬度
						LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
						Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						if (lastKnownLocation != null) {
							latitudeDouble = lastKnownLocation.getLatitude();
							longitudeDouble = lastKnownLocation.getLongitude();
						} else {
							latitudeDouble = 0.0;
							longitudeDouble = 0.0;
						}
					} else {
						latitudeDouble = (double) lat / 10000;
						longitudeDouble = (double) lng / 10000;
					}
					// A point at exactly (0, 0) counts as no location and gives an empty address.
					if (latitudeDouble != 0.0 || longitudeDouble != 0.0) {
						// 得到了经纬度, 那么就根据这个信息, 得到当前的完整地址
						addressString = AddressHelper.reverseGeocode(context, latitudeDouble, longitudeDouble);
					} else {
						addressString = "";
					}
				}
				// 操作Handler,用于更新UI
				Message msg = new Message();
				msg.what = 1;
				Bundle data = new Bundle();
				data.putString("address", addressString);
				msg.setData(data);
				// addressHandler was created with the activity on the main thread, so
				// handleMessage sets the text on the UI thread.
				addressHandler.sendMessage(msg);
				Logger.logDebug("LocationExploreActivity", "requestString=" + addressString);
			}
		}).start();

		// Returning true makes the menu visible.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean response;
		switch (item.getItemId()) {
			// Finishing without setResult gives the caller RESULT_CANCELED.
			case android.R.id.home:
				finish();
				response = true;
				break;
			default:
				response = super.onOptionsItemSelected(item);
				break;
		}
		return response;
	}

	/**
	 * 创建带有连接监听器的client与Google链接
	 */
	private synchronized void buildApiClient() {
		// Called only while apiClient is null (see onCreate); synchronized on the activity.
		apiClient = new GoogleApiClient.Builder(this).a(this, this).a((GoogleApiClient.ConnectionCallbacks) this).a(j.c).b();
	}

	@Override
	protected void onDestroy() {
		if (apiClient != null) {
			apiClient.a((FragmentActivity) this);
		}
		// Unregistered before super.onDestroy, matching the registration in onCreate.
		unregisterReceiver(connectivityReceiver);
		super.onDestroy();
	}

	@Override
	public final void a(Bundle connectionHint) {
		autoCompleteAdapter.setApiClient(apiClient);
		Logger.logDebug("LocationExploreActivity", "GoogleApiClient connected.");
	}

	@Override
	public final void a(int cause) {
		// 与Google失去连接
		autoCompleteAdapter.setApiClient(null);
		Logger.logDebug("LocationExploreActivity", "GoogleApiClient connection suspended.");
	}

	@Override
	public final void a(ConnectionResult result) {
		Logger.logError("LocationExploreActivity", "onConnectionFailed: ConnectionResult.getErrorCode() = " + result.c());
		autoCompleteAdapter.setApiClient(null);
	}
}
