/*
 * Collects a user's description of a new toilet and reports it, with the device position, through
 * ClientAdapter.reportNewToilet. The description covers type, cleanliness, crowding, stall counts,
 * paper, fee, disabled access, opening hours, a street detail and an optional cropped photo. On
 * creation it reads the shared location from Ohbabad.ohbabaApp, passes it through OhbabaLocation
 * into offsetLocation, and reverse-geocodes it with the Baidu map SDK to prefill the address box.
 * Spinner and radio callbacks store the chosen ids and hour labels in fields, and the submit click
 * reads them together with the toggles and text boxes. The photo goes from the camera to a crop
 * activity into myNewBitmap, is encoded only on submit, and a progress dialog covers the network
 * call until its callback dismisses it.
 */
package com.elridex.ohbaba.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.elridex.ohbaba.Ohbabad;
import com.elridex.ohbaba.R;
import com.elridex.ohbaba.location.MyGeneralListener;
import com.elridex.ohbaba.location.OhbabaLocation;
import com.elridex.ohbaba.network.ClientAdapter;
import com.elridex.ohbaba.network.RESTCallback;
import com.elridex.ohbaba.network.RESTWebServiceClient;
import com.elridex.ohbaba.util.Base64Coder;
import com.mobclick.android.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

/**
 * The activity is its own listener for the two radio buttons, the five spinners and the three
 * clickable views; each callback dispatches on the view id.
 */
public class NewToiletActivity extends Activity implements CompoundButton.OnCheckedChangeListener,
        AdapterView.OnItemSelectedListener, View.OnClickListener {

    private EditText manNum;
    private EditText womanNum;
    private Spinner typeSpinner;
    private Spinner healthSpinner;
    private Spinner crowdSpinner;
    private RadioButton noLimitRadioBtn;
    private RadioButton limitRadioBtn;
    private Spinner startTimeSpinner;
    private Spinner endTimeSpinner;
    private ToggleButton isPaperTBtn;
    private ToggleButton isChargeTBtn;
    private ToggleButton isDisableTBtn;
    private EditText address;
    private EditText detailAddress;
    private TextView picView;
    private Button back;
    private TextView finishText;
    /**
     * Server ids picked by onItemSelected from the position tables below; they keep the int
     * default 0 until a spinner reports a selection.
     */
    private int typeID;
    private int healthID;
    private int crowdID;
    /**
     * Chosen hour labels, set only while the limited-hours radio is checked; submit joins them
     * into openingTime or falls back to the all-day text.
     */
    private String startTime;
    private String endTime;
    private String openingTime;
    private int isPaper;
    private int isDisable;
    private int manNumber;
    private int womanNumber;
    private String detailAddr;
    private RESTWebServiceClient restClient; // Used to upload info to server
    // after user's "update" button pressed
    private String pic;
    private String clientID;
    private int isCharge;
    /**
     * Full end-time list from the endTime resource, loaded in onCreate; the start-time handler
     * slices it to rebuild the end spinner.
     */
    private String[] end;
    /**
     * Maps a type spinner position to the id sent to the server, so it needs one entry per item in
     * the toiletType resource; position 9 sends 10 because the ids skip 9.
     */
    private int[] typeId = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12 };

    /**
     * Position-to-id tables for the cleanliness and crowding spinners (this one and crowdId):
     * position 0 sends 1 and position 4 sends 5.
     */
    private int[] healthId = { 1, 2, 3, 4, 5 };

    private int[] crowdId = { 1, 2, 3, 4, 5 };
    Location myLocation = null; // 百度地图获取的地理坐标
    private OhbabaLocation ohbabaLocation = new OhbabaLocation();
    /**
     * Index 0 is latitude and index 1 is longitude. Both stay 0.0 when no location has been
     * obtained; then nothing is geocoded and a submit sends nothing.
     */
    private double[] offsetLocation = new double[2]; // 偏移过的坐标
    /**
     * Cropped photo from the crop activity, held until a submit encodes it into pic and clears it.
     */
    private Bitmap myNewBitmap = null;
    /**
     * MIME type sent alongside pic; it is set and cleared together with pic.
     */
    private String mime = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_toilet);

        // end must be loaded before listeners are registered, since the start-time case of
        // onItemSelected slices it.
        end = this.getResources().getStringArray(R.array.endTime);
        // 获取地理位置信息（使用百度地图SDK）
        getLocalAddress();
        // initWidget runs after getLocalAddress, and only initWidget assigns address, so the
        // geocode listener relies on its result arriving after this point.
        initWidget();
        initSpinnerStyle();
        // Listeners are registered last, once every spinner has its adapter and default selection.
        initListener();
    }

    /*
     * get the reference of each widget instance
     */
    private void initWidget() {
        address = (EditText) this.findViewById(R.id.new_edit_address);
        typeSpinner = (Spinner) this.findViewById(R.id.new_spinner_toilet_type);
        detailAddress = (EditText) this.findViewById(R.id.new_edit_detailaddress);
        isPaperTBtn = (ToggleButton) this.findViewById(R.id.new_isPaper);
        isChargeTBtn = (ToggleButton) this.findViewById(R.id.new_isCharge);
        isDisableTBtn = (ToggleButton) this.findViewById(R.id.new_isDisabled);
        manNum = (EditText) this.findViewById(R.id.new_manNum);
        womanNum = (EditText) this.findViewById(R.id.new_womanNum);

        healthSpinner = (Spinner) this.findViewById(R.id.new_spinner_toilet_health);
        crowdSpinner = (Spinner) this.findViewById(R.id.new_spinner_toilet_crowd);
        noLimitRadioBtn = (RadioButton) this.findViewById(R.id.new_radioBtn_noLimitTime);
        limitRadioBtn = (RadioButton) this.findViewById(R.id.new_radioBtn_limitTime);
        startTimeSpinner = (Spinner) this.findViewById(R.id.new_spinner_startTime);
        endTimeSpinner = (Spinner) this.findViewById(R.id.new_spinner_endTime);
        picView = (TextView) this.findViewById(R.id.new_picBtn);


        // 结束上传按钮
        finishText = (TextView) this.findViewById(R.id.new_finish_input);
        back = (Button) this.findViewById(R.id.new_back_btn);

        // 为取得时间信息进行的初始设定
        noLimitRadioBtn.setChecked(true);
        // The all-day radio starts checked and both time spinners stay disabled until the
        // limited-hours radio is chosen; onCheckedChanged toggles them.
        startTimeSpinner.setEnabled(false);
        endTimeSpinner.setEnabled(false);
    }

    /*
     * init the style of each spinner widget(text dictionary)
     */
    private void initSpinnerStyle() {
        // Each spinner takes its labels from a string-array resource; the type, cleanliness and
        // crowding positions index typeId, healthId and crowdId, so each resource must have as
        // many items as its table.
        ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter.createFromResource(this,
                                                                                 R.array.toiletType,
                                                                                 android.R.layout.simple_dropdown_item_1line);
        typeSpinner.setAdapter(typeAdapter);


        ArrayAdapter<CharSequence> healthAdapter = ArrayAdapter.createFromResource(this,
                                                                                  R.array.toiletHealth,
                                                                                  android.R.layout.simple_dropdown_item_1line);
        healthSpinner.setAdapter(healthAdapter);


        ArrayAdapter<CharSequence> crowdAdapter = ArrayAdapter.createFromResource(this,
                                                                                 R.array.toiletCrowd,
                                                                                 android.R.layout.simple_dropdown_item_1line);
        crowdSpinner.setAdapter(crowdAdapter);

        ArrayAdapter<CharSequence> startTimeAdapter = ArrayAdapter.createFromResource(this,
                                                                                     R.array.startTime,
                                                                                     android.R.layout.simple_dropdown_item_1line);
        startTimeSpinner.setAdapter(startTimeAdapter);
        // Defaults are positions within the resources: index 7 of startTime here and index 18 of
        // endTime below.
        startTimeSpinner.setSelection(7);


        ArrayAdapter<CharSequence> endTimeAdapter = ArrayAdapter.createFromResource(this,
                                                                                   R.array.endTime,
                                                                                   android.R.layout.simple_dropdown_item_1line);
        endTimeSpinner.setAdapter(endTimeAdapter);
        endTimeSpinner.setSelection(18);
    }

    /*
     * register event listener to each widget
     */
    private void initListener() {
        noLimitRadioBtn.setOnCheckedChangeListener(this);
        limitRadioBtn.setOnCheckedChangeListener(this);
        startTimeSpinner.setOnItemSelectedListener(this);
        endTimeSpinner.setOnItemSelectedListener(this);
        healthSpinner.setOnItemSelectedListener(this);
        typeSpinner.setOnItemSelectedListener(this);
        crowdSpinner.setOnItemSelectedListener(this);
        picView.setOnClickListener(this);
        finishText.setOnClickListener(this);
        back.setOnClickListener(this);
    }

    /*
     * handle checked event
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The two radios are kept exclusive by hand: checking one unchecks the other, and the
        // callback that follows with isChecked false falls through unchanged, so the calls do not
        // loop.
        switch (buttonView.getId()) {
            case R.id.new_radioBtn_noLimitTime:
                if (isChecked) {
                    // Clearing both times makes the next submit take the all-day branch.
                    startTime = null;
                    endTime = null;
                    limitRadioBtn.setChecked(false);
                    startTimeSpinner.setEnabled(false);
                    endTimeSpinner.setEnabled(false);
                    openingTime = getResources().getString(R.string.open_allday);
                }
                break;
            case R.id.new_radioBtn_limitTime:
                if (isChecked) {
                    // The current spinner labels are captured at once, so a submit without
                    // touching the spinners still sends the hours on screen.
                    startTime = startTimeSpinner.getSelectedItem().toString();
                    endTime = endTimeSpinner.getSelectedItem().toString();
                    noLimitRadioBtn.setChecked(false);
                    startTimeSpinner.setEnabled(true);
                    endTimeSpinner.setEnabled(true);
                }
                break;
        }
    }

    /*
     * handle select event
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Each case either maps the position through an id table or captures a time label; a
        // position at or past a table's length would throw ArrayIndexOutOfBoundsException.
        switch(parent.getId()) {
            case R.id.new_spinner_toilet_type:
                typeID = typeId[position];
                break;
            case R.id.new_spinner_toilet_health:
                healthID = healthId[position];
                break;
            case R.id.new_spinner_toilet_crowd:
                crowdID = crowdId[position];
                break;
            case R.id.new_spinner_startTime:
                // Start-time selections are ignored while all-day is checked, including any
                // delivered before the limited radio is chosen.
                if (!noLimitRadioBtn.isChecked()) {
                    // 如果选择一个开始时间，那么结束时间也要改变((end.length-position)-(1)+1=end.lenght-position)
                    ArrayList<String> tempList = new ArrayList<String>();
                    // The new end list is end from the same index onward: choosing start position
                    // 3 with a 24-item end array leaves 21 choices (indices 3 to 23), which relies
                    // on startTime and endTime lining up by index.
                    for (int i = position; i < end.length; i++) {
                        tempList.add(end[i]);
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this
                                                                                    .getApplicationContext(),
                                                                            android.R.layout.simple_dropdown_item_1line,
                                                                            tempList);
                    endTimeSpinner.setAdapter(adapter);	
                    // The label text, not the position, is stored, because submit joins the two
                    // labels into openingTime.
                    startTime = startTimeSpinner.getSelectedItem().toString();
                }
                break;
            case R.id.new_spinner_endTime:
                if (!noLimitRadioBtn.isChecked()) {
                    // End changes are likewise only recorded in limited-hours mode, so all-day
                    // keeps endTime null.
                    endTime = endTimeSpinner.getSelectedItem().toString();
                }
                break;
        }
    }

    /*
     * handle unselect event
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_back_btn:
                finish();
                break;
            case R.id.new_finish_input:
                // The analytics event fires on every submit press, before location or input
                // checks.
                MobclickAgent.onEvent(this, "upload_toilets");
                // Location is read again at submit time, so a fix that arrived after onCreate is
                // still used; the conversion matches getLocalAddress.
                myLocation = Ohbabad.ohbabaApp.myLocation;
                if (myLocation != null) {
                    double latitude = myLocation.getLatitude();
                    double longitude = myLocation.getLongitude();
                    ohbabaLocation.setmBaiduLocationLat(latitude);
                    ohbabaLocation.setmBaiduLocationLng(longitude);
                    offsetLocation[0] = ohbabaLocation.getmGPSLat();
                    offsetLocation[1] = ohbabaLocation.getmGPSLng();
                } else {
                    // No fix yet: the toilet would be sent at 0,0
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.network_exception),
                                   Toast.LENGTH_SHORT).show();
                    // Without a location only the toast appears; the form is neither validated nor
                    // sent and no dialog opens.
                    break;
                }
                
                detailAddr = detailAddress.getText().toString();
                
                // An empty detail address stops the submit with an inline error and no dialog.
                if (detailAddr == null || detailAddr.equals("")) {
                    detailAddress.setError(getResources().getString(R.string.item_not_null));
                } else {
                	// The dialog is shown before the counts are parsed; onFinished or the dialog's
                	// cancel button dismisses it.
                	showProgressDialog();
                    
                    String mn = manNum.getText().toString();
                    String wn = womanNum.getText().toString();
                    
                    // Blank stall counts are sent as 0.
                    if (mn == null || mn.equals("")) {
                        mn = "0";
                    }
                    if (wn == null || wn.equals("")) {
                        wn = "0";
                    }
                    
                    // A count that is not a decimal int, such as one above 2147483647, makes
                    // parseInt throw NumberFormatException.
                    manNumber = Integer.parseInt(mn);
                    womanNumber = Integer.parseInt(wn);
                    // Both labels are non-null only in limited-hours mode, giving a value such as
                    // startTime + "-" + endTime; otherwise the all-day text is sent.
                    if (startTime != null && endTime != null) {
                        openingTime = startTime + "-" + endTime;
                    } else {
                        openingTime = getResources().getString(R.string.open_allday);
                    }
                    
                    // The photo is JPEG-encoded at quality 60 and then Base64 text-encoded. The
                    // bitmap is dropped afterwards; pic and mime go once the report is in.
                    if (picView != null && myNewBitmap != null) {
                    	
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        myNewBitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);                        
                        byte[] imageBytes = baos.toByteArray();
                        myNewBitmap = null;
                        pic = new String(Base64Coder.encodeLines(imageBytes));
                        mime = "image/jpeg";
                    }
                    
                    // The same activity can submit more than once. The toggle flags are taken
                    // afresh on each submit.
                    clientID = MainActivity.getUId();
                    
                    isPaper = isPaperTBtn.isChecked() ? 1 : 0;
                    isDisable = isDisableTBtn.isChecked() ? 1 : 0;
                    isCharge = isChargeTBtn.isChecked() ? 1 : 0;
                    // The returned client is kept so the dialog's cancel button can stop it;
                    // onFinished resets it to null.
                    restClient = ClientAdapter.reportNewToilet(typeID, isDisable, manNumber,
                                                                  womanNumber, detailAddr,
                                                                  isPaper, offsetLocation[0],
                                                                  offsetLocation[1], pic, mime,
                                                                  isCharge, crowdID, healthID,
                                                                  openingTime, clientID,
                                                                  new RESTCallback() {
                                
                                @Override
                                public void onFinished(String result) {
                                	restClient = null;
                                    // A null result counts as a network failure; pic and mime are
                                    // kept so a retry can send them again.
                                    if (result != null) {                                    	
                                    	pic = mime = null;
                                    	dialog.dismiss();
                                        Toast.makeText(getApplicationContext(),
                                                               getResources()
                                                                       .getString(R.string.report_success),
                                                               Toast.LENGTH_SHORT).show();
                                        
                                    } else {
                                    	dialog.dismiss();
                                        Toast.makeText(getApplicationContext(),
                                                               getResources()
                                                                       .getString(R.string.network_exception),
                                                               Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                }
                break;
            case R.id.new_picBtn:
                Toast.makeText(getApplicationContext(),
                                       getResources().getString(R.string.open_camera),
                                       Toast.LENGTH_SHORT).show();

                // The camera writes its output to photo.jpg in the app's image directory, and
                // onActivityResult reads it back from the same path under request code 1.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Ohbabad.ohbabaApp
                        .getImagePath(), "photo.jpg")));
                startActivityForResult(intent, 1);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 1 is the camera result. A photo taken chains straight into a crop of the saved
        // file under request 2.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // The path is rebuilt by concatenation with "/", so it must match the File used when
            // launching the camera.
            File file = new File(Ohbabad.ohbabaApp.getImagePath() + "/photo.jpg");
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(Uri.fromFile(file), "image/*");
            intent.putExtra("crop", "true"); // 设置剪切
            // Aspect 4:5 matches the requested 200 by 250 output, and return-data asks for the
            // cropped bitmap inline in the result extras rather than in a file.
            intent.putExtra("aspectX", 4);
            intent.putExtra("aspectY", 5);
            intent.putExtra("outputX", 200);
            intent.putExtra("outputY", 250);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, 2);
        }
        // The crop's resultCode is not checked; a missing intent or a missing "data" extra leaves
        // any earlier photo in place.
        if (requestCode == 2) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null && bundle.getParcelable("data") != null) {
                    Bitmap photo = bundle.getParcelable("data"); // 获取相机返回的数据，并转换为Bitmap图片格式
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    photo.compress(Bitmap.CompressFormat.JPEG, 75, stream);// 将图片压缩到流中
                    // The bitmap is kept for the next submit and shown as the picture view's
                    // background, replacing its prompt text.
                    myNewBitmap = photo;
                    BitmapDrawable drawable = new BitmapDrawable(photo);// 将Bitmap转换为Drawable格式，目的是显示在背景上
                    picView.setText("");
                    picView.setBackgroundDrawable(drawable);
                }
            }
        }
    }
    
    /**
     * Most recent progress dialog; the report callback dismisses whatever this field holds, and
     * each submit replaces it before starting a request.
     */
    private ProgressDialog dialog = null;
    
    private void showProgressDialog(){
    	// A fresh dialog is built on each submit; setCancelable(false) keeps the back key from
    	// closing it, leaving the cancel button and the report callback as the ways out.
    	dialog = new ProgressDialog(this);
    	dialog.setMessage(getResources().getString(R.string.updating_data));
        dialog.setIndeterminateDrawable(getResources().getDrawable(
                R.anim.progress));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setButton(getResources().getString(R.string.cancel),
        		new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	// The parameter named dialog shadows the field but refers to the same
                    	// shown dialog; cancel acts only while a request is in flight, and after
                    	// onFinished has nulled restClient this branch does nothing.
                    	if(restClient!=null){
                    		dialog.dismiss();
                    		restClient.cancel(true);
                    	}
                    }
                });
        dialog.show();
    }
    
    // 获取当前位置的地理位置信息
    private void getLocalAddress() {
        // Same conversion as the submit path: offsetLocation is filled only when the shared
        // location exists and otherwise stays 0.0.
        myLocation = Ohbabad.ohbabaApp.myLocation;
        if (myLocation != null) {
            double latitude = myLocation.getLatitude();
            double longitude = myLocation.getLongitude();
            ohbabaLocation.setmBaiduLocationLat(latitude);
            ohbabaLocation.setmBaiduLocationLng(longitude);
            offsetLocation[0] = ohbabaLocation.getmGPSLat();
            offsetLocation[1] = ohbabaLocation.getmGPSLng();
        }

        // The map manager lives on the shared application object, so it is created and initialised
        // with the key only once and then reused, while start() runs on every call.
        if (Ohbabad.ohbabaApp.mBMapMan == null) {
            Ohbabad.ohbabaApp.mBMapMan = new BMapManager(getApplicationContext());
            Ohbabad.ohbabaApp.mBMapMan.init(Ohbabad.mStrKey, new MyGeneralListener());
        }
        Ohbabad.ohbabaApp.mBMapMan.start();

        MKSearch search = new MKSearch();
        // Only the address callback does anything; the route, bus and POI callbacks are empty.
        search.init(Ohbabad.ohbabaApp.mBMapMan, new MKSearchListener() {

            @Override
            public void onGetTransitRouteResult(MKTransitRouteResult arg0, int arg1) {
            }

            @Override
            public void onGetWalkingRouteResult(MKWalkingRouteResult arg0, int arg1) {
            }

            @Override
            public void onGetPoiResult(MKPoiResult arg0, int arg1, int arg2) {
            }

            @Override
            public void onGetDrivingRouteResult(MKDrivingRouteResult arg0, int arg1) {
            }

            @Override
            public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {
            }

            @Override
            public void onGetAddrResult(MKAddrInfo res, int error) {
                // A null result leaves the address box as it is, whether empty or already typed
                // in.
                if (res == null) {
                    return;
                }
                address.setText(res.strAddr);
            }
        });
        if (myLocation != null) {
            // GeoPoint takes integer microdegrees: a latitude of 30.5 becomes 30500000 and a
            // longitude of 120.25 becomes 120250000, with the cast truncating digits beyond six
            // decimals.
            search.reverseGeocode(new GeoPoint(
                    (int) (offsetLocation[0] * 1e6), (int) (offsetLocation[1] * 1e6)));
        }
    }

}
