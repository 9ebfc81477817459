/*
 * Shows one toilet record and lets the user correct its attributes; the record is either a
 * building-level toilet or one floor of a building. onCreate reads the ids from the launching
 * intent, loads the row through the ORMLite DAOs and fills the detail views. Tapping most rows
 * opens an edit dialog. The dialog writes the new value to the view and the local table, then
 * sends it to the server through ClientAdapter while a shared progress dialog waits. The type
 * field selects the table and tid selects the row, while uId is the id sent to the server;
 * switching floors moves both ids. A camera and crop round trip uploads a photo, and the sos
 * button reverse-geocodes the toilet before opening FunAuthActivity.
 */
package com.elridex.ohbaba.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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
import com.elridex.ohbaba.activity.fun.FunAuthActivity;
import com.elridex.ohbaba.location.MyGeneralListener;
import com.elridex.ohbaba.model.SubToilet;
import com.elridex.ohbaba.model.Toilet;
import com.elridex.ohbaba.model.ToiletTypeWithIcon;
import com.elridex.ohbaba.network.ClientAdapter;
import com.elridex.ohbaba.network.RESTCallback;
import com.elridex.ohbaba.network.RESTWebServiceClient;
import com.elridex.ohbaba.util.Base64Coder;
import com.elridex.ohbaba.util.DatabaseHelper;
import com.elridex.ohbaba.util.download.ImageCallback;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends OrmLiteBaseActivity so getHelper() yields the DatabaseHelper. The activity itself is the
 * click listener for the header buttons and the detail rows, and onClick dispatches on the view
 * id.
 */
public class ToiletDetailActivity extends OrmLiteBaseActivity<DatabaseHelper>
		implements OnClickListener {

	// database id of the selected toilet
	private long tid;
	// id of the selected building, used to query its floors
	private int mId;
	// name of the selected toilet
	private String toiletName;
	// index of the selected item in the floor dialog
	private int which = 0;
	// floor descriptions shown in the floor dialog
	private String[] array = null;
	// "tuyuan" when a sub toilet (floor) is shown, otherwise null
	private String type = null;

	/**
	 * Taken from getHelper() in onCreate and used there to obtain the DAO for the chosen mode.
	 */
	private DatabaseHelper dbHelper = null;
	/**
	 * Set only in the floor branch of onCreate; showFloors and the edit dialogs use it whenever
	 * type is not null.
	 */
	private Dao<SubToilet, Long> subToiletDao = null;
	/**
	 * Set only in the building branch of onCreate; the edit dialogs use it whenever type is null.
	 */
	private Dao<Toilet, Long> toiletDao = null;
	/**
	 * The progress dialog now on screen. Each showProgressDialog call replaces it, and every
	 * request callback dismisses whatever this field points to when it finishes.
	 */
	private ProgressDialog dialog;
	/**
	 * The request in flight, kept so the progress dialog's cancel button can cancel it. Each
	 * callback resets it to null first.
	 */
	private RESTWebServiceClient restClient;
	/**
	 * Id passed to every ClientAdapter correction call. It starts as the loaded row's id and is
	 * moved to the chosen floor's id in showFloors.
	 */
	private long uId;
	/**
	 * Floors from the last showFloors query; the positions in the floor dialog index into this
	 * list.
	 */
	private List<SubToilet> toilets;
	/**
	 * Floor row being shown; null in building mode.
	 */
	private SubToilet sToilet;
	/**
	 * Building row being shown; null in floor mode. syncWeibo reads its coordinates, name and
	 * description.
	 */
	private Toilet mToilet;
	/**
	 * onCreate hides pen in building mode and sos in floor mode, so each mode shows only one of
	 * the two.
	 */
	Button back_btn;
	Button pen_btn;
	Button sos_btn;

	private TextView mToiletName;
	private TextView mReportName;
	private ImageView mImageType;
	private TextView massesEvaluation; // comment
	private TextView locationDesc; // location
	private TextView paperDesc; // paper
	private TextView sanitationDesc;// sanitationDesc
	private TextView priceDesc; // priceDesc
	private TextView openDesc; // openDesc
	private TextView crowdDesc; // crowdDesc
	private TextView chairDesc; // chairDesc
	private ImageView flyDesc;
	private TextView deformityDesc; // deformityDesc

	private RelativeLayout commentLayout; // comment
	private RelativeLayout locationLayout; // location
	private RelativeLayout paperLayout; // paper
	private RelativeLayout healthLayout;// health
	private RelativeLayout priceLayout; // priceDesc
	private RelativeLayout openLayout; // openDesc
	private RelativeLayout crowdLayout;// crowd
	private RelativeLayout chairLayout;// chair
	private RelativeLayout flyLayout;
	private RelativeLayout deformityLayout;// deformityDesc
	private RelativeLayout youhuiLayout;
	private RelativeLayout pictureLayout;

	/**
	 * Image url of the floor being shown. It is set in floor mode and on each floor change, and
	 * cleared in onDestroy and onBackPressed; being static, it keeps its value after the instance
	 * ends until one of those runs.
	 */
	public static String picUrl = "";
	private ImageView toiletPic;
	public static final int[] detailListImage = { R.drawable.comment,
			R.drawable.psoinfo, R.drawable.paper, R.drawable.clean,
			R.drawable.price, R.drawable.time, R.drawable.crowd,
			R.drawable.chair, R.drawable.deformity, };

	/**
	 * Lookup tables filled in onCreate. sanitation and crowd are indexed by the stored value minus
	 * one, and fly is indexed by the stored value itself, 0 to 5.
	 */
	String[] sanitation = null;
	int[] fly = null;
	String[] crowd = null;

	/**
	 * Rating picked in the grade dialog, from 5 for the first button down to 1 for the last; 0
	 * means nothing picked yet.
	 */
	private int mGrade = 0;
	/**
	 * Values last picked in the edit dialogs. Each is set by its dialog's radio listener and read
	 * on OK, and they keep their values between dialogs.
	 */
	private int mPaper = 0;
	private int mHealth = 0;
	private int mFly = 0;
	private int mPrice = 0;
	/**
	 * Opening-time text that the time dialog writes to the view, to the local row and to the
	 * server.
	 */
	private String mOpen = "";
	/**
	 * Spinner texts from the time dialog; both are null while the no-limit option is chosen.
	 */
	private String startTime = "";
	private String endTime = "";
	private int mCrowd = 0;
	private int mFacility = 0;

	/**
	 * Cropped photo from onActivityResult waiting to be sent; setPic encodes it and then clears
	 * it.
	 */
	private Bitmap myNewBitmap = null;
	/**
	 * Type code of the loaded row. Only codes 4 and 5 keep the youhui row visible, and the code is
	 * passed on to YouhuiActivity.
	 */
	private int toiletDetailType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before the two init methods call findViewById, or every lookup
		// would return null.
		setContentView(R.layout.toilet_detail);

		// The arrays are loaded before the fill methods run, because those methods index into
		// them. The six fly drawables match the six buttons of the fly dialog.
		sanitation = getResources().getStringArray(R.array.toiletHealth);
		fly = new int[] { R.drawable.fly00, R.drawable.fly01, R.drawable.fly02,
				R.drawable.fly03, R.drawable.fly04, R.drawable.fly05 };
		crowd = getResources().getStringArray(R.array.toiletCrowd);

		// Views are looked up before the fill methods write to them and before any row can be
		// clicked.
		initWidgetAndListener();
		initButtonAndListener();
		dbHelper = getHelper();

		// Extras: tid is the row id, mId is the building id used for the floor query, toiletName
		// is an optional title, which is the preselected floor index, and tuyuan marks floor mode.
		// Bundle returns 0 for a missing numeric key and null for a missing string.
		Bundle bundle = this.getIntent().getExtras();
		tid = bundle.getLong("tid");
		mId = bundle.getInt("mId");
		toiletName = bundle.getString("toiletName");
		which = bundle.getInt("which");
		type = bundle.getString("tuyuan");

		try {
			// Floor mode. The sos button is hidden because syncWeibo works from mToilet, which
			// this branch leaves null.
			if (type != null && type.equals("tuyuan")) {
				sos_btn.setVisibility(View.GONE);
				subToiletDao = dbHelper.getSubToiletDao();
				sToilet = subToiletDao.queryForId(tid);

				picUrl = sToilet.getImage_url();

				uId = sToilet.getId();
				toiletDetailType = sToilet.getType();
				// The youhui row stays only for type codes 4 and 5; for example, code 3 hides it.
				if (!(toiletDetailType == 4 || toiletDetailType == 5)) {
					youhuiLayout.setVisibility(View.GONE);
				}

				fillSubToiletDetail();

			} else {
				// Building mode. The floor switcher is hidden because showFloors queries
				// subToiletDao, which only the floor branch sets.
				pen_btn.setVisibility(View.GONE);
				toiletDao = getHelper().getToiletDao();
				mToilet = toiletDao.queryForId(tid);
				uId = mToilet.getId();
				// The building row stores its type as an object, so it is converted to an int code
				// here.
				toiletDetailType = mToilet.getType().toInteger();
				if (!(toiletDetailType == 4 || toiletDetailType == 5)) {
					youhuiLayout.setVisibility(View.GONE);
				}
				fillToiletDetail();
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Finds the title, the value views and the three header buttons, and routes the buttons to
	 * onClick.
	 */
	private void initWidgetAndListener() {
		back_btn = (Button) findViewById(R.id.detail_back_btn);
		pen_btn = (Button) findViewById(R.id.detail_pen_btn);
		sos_btn = (Button) findViewById(R.id.detail_sos_btn);

		mToiletName = (TextView) findViewById(R.id.detail_name_txt);
		mReportName = (TextView) findViewById(R.id.detail_thanks_txt);
		massesEvaluation = (TextView) findViewById(R.id.commentDesc);
		locationDesc = (TextView) findViewById(R.id.locationDesc);
		paperDesc = (TextView) findViewById(R.id.paperDesc);
		priceDesc = (TextView) findViewById(R.id.priceDesc);
		crowdDesc = (TextView) findViewById(R.id.crowdDesc);
		chairDesc = (TextView) findViewById(R.id.chairDesc);
		flyDesc = (ImageView) findViewById(R.id.flyDesc);
		deformityDesc = (TextView) findViewById(R.id.deformityDesc);
		openDesc = (TextView) findViewById(R.id.openDesc);
		sanitationDesc = (TextView) findViewById(R.id.sanitationDesc);

		mImageType = (ImageView) findViewById(R.id.detail_type);
		toiletPic = (ImageView) findViewById(R.id.pictureDesc);

		back_btn.setOnClickListener(this);
		pen_btn.setOnClickListener(this);
		sos_btn.setOnClickListener(this);
	}

	/**
	 * Finds every detail row layout and makes the whole row clickable, so a tap anywhere on it
	 * reaches onClick.
	 */
	private void initButtonAndListener() {
		youhuiLayout = (RelativeLayout) findViewById(R.id.youhui);
		commentLayout = (RelativeLayout) findViewById(R.id.comment);
		locationLayout = (RelativeLayout) findViewById(R.id.location_desc);
		paperLayout = (RelativeLayout) findViewById(R.id.paper_desc);
		healthLayout = (RelativeLayout) findViewById(R.id.sanitation_desc);
		priceLayout = (RelativeLayout) findViewById(R.id.price_desc);
		openLayout = (RelativeLayout) findViewById(R.id.open_desc);
		crowdLayout = (RelativeLayout) findViewById(R.id.crowd_desc);
		chairLayout = (RelativeLayout) findViewById(R.id.chair_desc);
		deformityLayout = (RelativeLayout) findViewById(R.id.deformity_desc);
		pictureLayout = (RelativeLayout) findViewById(R.id.picture_desc);
		flyLayout = (RelativeLayout) findViewById(R.id.fly_desc);

		youhuiLayout.setOnClickListener(this);
		commentLayout.setOnClickListener(this);
		locationLayout.setOnClickListener(this);
		paperLayout.setOnClickListener(this);
		healthLayout.setOnClickListener(this);
		priceLayout.setOnClickListener(this);
		openLayout.setOnClickListener(this);
		crowdLayout.setOnClickListener(this);
		chairLayout.setOnClickListener(this);
		deformityLayout.setOnClickListener(this);
		pictureLayout.setOnClickListener(this);
		flyLayout.setOnClickListener(this);
	}

	/**
	 * Writes the floor row's values into the detail views. It runs from onCreate and again after
	 * each floor change in showFloors, so every branch sets its view, except the fee branch for
	 * values other than 0 and 1.
	 */
	private void fillSubToiletDetail() {
		if (sToilet != null) {
			// Floors always show the building icon rather than a type icon.
			mImageType.setImageResource(R.drawable.building);

			// The stored fly value is used directly as the index; for example, 0 selects fly00 and
			// 5 selects fly05.
			flyDesc.setImageResource(fly[sToilet.getFly()]);

			// The title comes from the intent when given; otherwise the floor description is used.
			if (toiletName != null) {
				mToiletName.setVisibility(View.VISIBLE);
				mToiletName.setText(toiletName);
			} else {
				mToiletName.setText(sToilet.getDescription());
			}

			if (sToilet.getDeclareText() != null) {
				mReportName.setText(sToilet.getDeclareText());
			} else {
				mReportName.setText("");
			}

			// Text is shown only when both the count and the grade are non-zero. The grade is
			// 1-based: 12 ratings with grade 2 give "12", the fixed literal and evaluations[1].
			if ((sToilet.getRating_times() != 0) && (sToilet.getRating() != 0)) {
				String[] evaluations = this.getResources().getStringArray(
						R.array.massesEvaluation);
				massesEvaluation.setText(String.valueOf(sToilet
						.getRating_times())
						+ "人评价，"
						+ evaluations[sToilet.getRating() - 1]);
			} else {
				massesEvaluation.setText(getResources().getString(
						R.string.no_comment));
			}

			if (sToilet.getDescription() != null) {
				locationDesc.setText(sToilet.getDescription());
			} else {
				locationDesc.setText(getResources().getString(
						R.string.no_description));
			}

			if (sToilet.getHasPaper()) {
				paperDesc.setText(getResources().getString(R.string.have));
			} else {
				paperDesc
						.setText(getResources().getString(R.string.not_have));
			}

			// A sanitation value of 0 means unknown; otherwise the value minus one indexes the
			// array, so 3 shows the third entry.
			if (sToilet.getSanitation() != 0) {
				String[] sanitation = this.getResources().getStringArray(
						R.array.toiletHealth);
				sanitationDesc
						.setText(sanitation[sToilet.getSanitation() - 1]);
			} else {
				sanitationDesc.setText(getResources().getString(
						R.string.unknown));
			}

			// Only 1 and 0 are mapped; any other fee value leaves the text the view already had.
			if (sToilet.getFee() == 1) {
				priceDesc.setText(getResources().getString(R.string.charge));
			} else if (sToilet.getFee() == 0) {
				priceDesc.setText(getResources().getString(R.string.not_charge));
			}

			// A missing time shows as unknown here, whereas building mode treats it as open all
			// day.
			if (sToilet.getTime() != null) {
				openDesc.setText(sToilet.getTime());
			} else {
				openDesc.setText(getResources().getString(R.string.unknown));
			}

			if (sToilet.getCrowed() != 0) {
				String[] crowds = getResources().getStringArray(
						R.array.toiletCrowd);
				crowdDesc.setText(crowds[sToilet.getCrowed() - 1]);
			} else {
				crowdDesc.setText(getResources().getString(R.string.unknown));
			}

			// Each non-zero count becomes the literal plus the number, and a zero count becomes
			// that side's unknown string. Male 2 and female 0 give the male text followed by
			// female_unknown. When both are zero a single unknown is shown.
			if ((sToilet.getMaleCubicleNumber() != 0)
					|| (sToilet.getFemaleCubicleNumber() != 0)) {
				StringBuilder tempDesc = new StringBuilder();
				if (sToilet.getMaleCubicleNumber() != 0) {
					tempDesc.append("男:"
							+ sToilet.getMaleCubicleNumber() + "个");
				} else {
					tempDesc.append(getResources().getString(
							R.string.male_unknown));
				}
				if (sToilet.getFemaleCubicleNumber() != 0) {
					tempDesc.append(" 女:"
							+ sToilet.getFemaleCubicleNumber() + "个");
				} else {
					tempDesc.append(getResources().getString(
							R.string.female_unknown));
				}
				chairDesc.setText(tempDesc);
			} else {
				chairDesc.setText(getResources().getString(R.string.unknown));
			}

			// Shows the have or not-have text for the accessible-facility flag.
			if (sToilet.getIsPhysicallyHandicapped()) {
				deformityDesc
						.setText(getResources().getString(R.string.have));
			} else {
				deformityDesc.setText(getResources().getString(
						R.string.not_have));
			}

			sToilet.getPic();
		}

	}

	/**
	 * Writes the building row's values into the detail views. Unlike the floor version, it loads a
	 * remote picture, and it leaves the cubicle text untouched when both counts are zero.
	 */
	private void fillToiletDetail() {

		if (mToilet != null) {
			// Same direct fly index as in floor mode, 0 to 5.
			flyDesc.setImageResource(fly[mToilet.getFly()]);
			// The type icon is looked up by the icon name of the row's type.
			if (mToilet.getType() != null) {
				mImageType.setImageDrawable(ToiletTypeWithIcon
						.getDrawableByName(mToilet.getType().toIcon()));
			}

			// Without a name the title view is hidden; there is no fallback text.
			if (mToilet.getName() != null) {
				mToiletName.setVisibility(View.VISIBLE);
				mToiletName.setText(mToilet.getName());
			} else {
				mToiletName.setVisibility(View.GONE);
			}

			// Without declare text, the line is built from the reporter's nick between two fixed
			// literals.
			if (mToilet.getDeclareText() != null) {
				mReportName.setText(mToilet.getDeclareText());
			} else {
				mReportName.setText("感谢" + mToilet.getNick() + "上报");
			}

			// Same rule as in floor mode: both count and grade must be non-zero, and the grade is
			// 1-based.
			if ((mToilet.getRating_times() != 0) && (mToilet.getRating() != 0)) {
				String[] evaluations = this.getResources().getStringArray(
						R.array.massesEvaluation);
				massesEvaluation.setText(String.valueOf(mToilet
						.getRating_times())
						+ "人评价，"
						+ evaluations[mToilet.getRating() - 1]);
			} else {
				massesEvaluation.setText(getResources().getString(
						R.string.no_comment));
			}

			if (mToilet.getDescription() != null) {
				locationDesc.setText(mToilet.getDescription());
			} else {
				locationDesc.setText(getResources().getString(
						R.string.no_description));
			}

			if (mToilet.getHasPaper()) {
				paperDesc.setText(getResources().getString(R.string.have));
			} else {
				paperDesc
						.setText(getResources().getString(R.string.not_have));
			}

			// Uses the sanitation array loaded in onCreate, indexed by value minus one.
			if (mToilet.getSanitation() != 0) {
				sanitationDesc.setText(sanitation[mToilet.getSanitation() - 1]);
			} else {
				sanitationDesc.setText(getResources().getString(
						R.string.unknown));
			}

			if (mToilet.getFee() == 1) {
				priceDesc.setText(getResources().getString(R.string.charge));
			} else if (mToilet.getFee() == 0) {
				priceDesc.setText(getResources().getString(R.string.not_charge));
			}

			if (mToilet.getTime() != null) {
				openDesc.setText(mToilet.getTime());
			} else {
				// A missing time is shown as open all day.
				openDesc.setText(getResources().getString(R.string.open_allday));
			}

			// Uses the crowd array loaded in onCreate; 0 shows unknown, and for example 2 shows
			// crowd[1].
			if (mToilet.getCrowed() != 0) {
				crowdDesc.setText(crowd[mToilet.getCrowed() - 1]);
			} else {
				crowdDesc.setText(getResources().getString(R.string.unknown));
			}

			// There is no else branch: when both counts are zero, the chair text keeps its layout
			// default.
			if (mToilet.getMaleCubicleNumber() != 0
					|| mToilet.getFemaleCubicleNumber() != 0) {
				StringBuilder tempDesc = new StringBuilder();
				if (mToilet.getMaleCubicleNumber() != 0) {
					tempDesc.append("男:"
							+ mToilet.getMaleCubicleNumber() + "个");
				} else {
					tempDesc.append(getResources().getString(
							R.string.male_unknown));
				}
				if (mToilet.getFemaleCubicleNumber() != 0) {
					tempDesc.append(" 女:"
							+ mToilet.getFemaleCubicleNumber() + "个");
				} else {
					tempDesc.append(getResources().getString(
							R.string.female_unknown));
				}
				chairDesc.setText(tempDesc);
			}

			if (mToilet.getIsPhysicallyHandicapped()) {
				deformityDesc
						.setText(getResources().getString(R.string.have));
			} else {
				deformityDesc.setText(getResources().getString(
						R.string.not_have));
			}

			// The download url is the picurl string resource followed by the stored picture name.
			// The callback only sets the bitmap when one arrived, so a failed download leaves the
			// existing image.
			if (mToilet.getPic() != null) {
				String tempUrl = getString(R.string.picurl)
						+ mToilet.getPic();
				ClientAdapter.downloadImage(tempUrl, new ImageCallback() {
					public void onFinished(Bitmap result) {
						if (result != null) {
							toiletPic.setImageBitmap(result);
						}
					}
				});
			}
		}
	}

	/**
	 * The floor list is read from the database each time, so a corrected floor shows its new
	 * values.
	 */
	private void showFloors() {
		try {
			// Floors are the subtoilet rows whose mId column equals the building id. The list
			// order is kept, so array position i and toilets.get(i) refer to the same floor.
			toilets = subToiletDao.queryForEq("mId", mId);
			int size = toilets.size();
			array = new String[size];
			for (int i = 0; i < size; i++) {
				array[i] = toilets.get(i).getDescription();
			}

			// The dialog is built on getParent(), the activity that embeds this one. The saved
			// index which preselects the last chosen floor.
			new AlertDialog.Builder(this.getParent())
					.setTitle(
							getResources().getString(R.string.select_floor))
					.setSingleChoiceItems(array, which,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Stores the pick so the next opening of this dialog
									// preselects it.
									ToiletDetailActivity.this.which = which;
									dialog.dismiss();
									sToilet = toilets.get(which);
									// tid (the local row) and uId (the server id) both move to the
									// new floor, so later edits and uploads target it; picUrl
									// follows too.
									uId = tid = sToilet.getId();
									picUrl = sToilet.getImage_url();
									fillSubToiletDetail();
								}
							})
					.setNegativeButton(
							getResources().getString(R.string.cancel), null)
					.show();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.detail_back_btn:
			finish();
			break;
		case R.id.detail_pen_btn:
			showFloors();
			break;
		case R.id.detail_sos_btn:
			syncWeibo();
			break;
		case R.id.youhui:
			Intent intent1 = new Intent();
			// YouhuiActivity receives the type code that decided whether this row was visible.
			intent1.putExtra("toiletType", toiletDetailType);
			intent1.setClass(this, YouhuiActivity.class);
			startActivity(intent1);
			break;

		case R.id.comment:
			setGrade();
			break;
		case R.id.location_desc:
			setLocation();
			break;
		case R.id.fly_desc:
			setFly();
			break;
		case R.id.paper_desc:
			setPaper();
			break;
		case R.id.sanitation_desc:
			setHealth();
			break;
		case R.id.price_desc:
			setPrice();
			break;
		case R.id.open_desc:
			setOpen();
			break;
		case R.id.crowd_desc:
			setCrowd();
			break;
		case R.id.chair_desc:
			setDunwei();
			break;
		case R.id.deformity_desc:
			setFacility();
			break;
		case R.id.picture_desc:
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.open_camera),
					Toast.LENGTH_SHORT).show();
			// The camera writes its picture to toiletphoto.jpg in the app image directory. Request
			// code 1 is what onActivityResult checks before starting the crop step.
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
					Ohbabad.ohbabaApp.getImagePath(), "toiletphoto.jpg")));
			startActivityForResult(intent, 1);
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the fly editor, which uses the same pattern as the other radio editors. A listener
	 * records the checked button in a field; OK requires a checked button, shows the progress
	 * dialog, updates the view and the local row, and sends the value to the server. Cancel only
	 * closes the dialog.
	 */
	private void setFly() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.flycorrect,
				(ViewGroup) findViewById(R.id.tempFly));
		// Like every editor here, the dialog is built on the parent activity's context.
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getParent());
		builder.setView(layout);
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
		// 初始化
		final RadioButton flyBtn0 = (RadioButton) layout.findViewById(R.id.fly_btn0);
		final RadioButton flyBtn1 = (RadioButton) layout.findViewById(R.id.fly_btn1);
		final RadioButton flyBtn2 = (RadioButton) layout.findViewById(R.id.fly_btn2);
		final RadioButton flyBtn3 = (RadioButton) layout.findViewById(R.id.fly_btn3);
		final RadioButton flyBtn4 = (RadioButton) layout.findViewById(R.id.fly_btn4);
		final RadioButton flyBtn5 = (RadioButton) layout.findViewById(R.id.fly_btn5);
		final Button mOk = (Button) layout.findViewById(R.id.flyOK);
		final Button mCancel = (Button) layout.findViewById(R.id.flyCancel);

		// The field is set only on a check event, never on an uncheck, so it always holds the last
		// button checked.
		OnCheckedChangeListener rbl = new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				switch (buttonView.getId()) {
				case R.id.fly_btn0:
					if (isChecked) {
						mFly = 0;
					}
					break;
				case R.id.fly_btn1:
					if (isChecked) {
						mFly = 1;
					}
					break;
				case R.id.fly_btn2:
					if (isChecked) {
						mFly = 2;
					}
					break;
				case R.id.fly_btn3:
					if (isChecked) {
						mFly = 3;
					}
					break;
				case R.id.fly_btn4:
					if (isChecked) {
						mFly = 4;
					}
					break;
				case R.id.fly_btn5:
					if (isChecked) {
						mFly = 5;
					}
					break;
				default:
					break;
				}
			}
		};

		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.flyOK:
					// Because the listener ran when the checked button was checked, mFly matches
					// that button here.
					if (flyBtn0.isChecked() || flyBtn1.isChecked() || flyBtn2.isChecked()
							|| flyBtn3.isChecked() || flyBtn4.isChecked()
							|| flyBtn5.isChecked()) {
						showProgressDialog();
						try {
							// The view and the local row change before the server answers, and
							// they stay changed if the server call fails.
							flyDesc.setImageResource(fly[mFly]);
							// The table is chosen by type: null means the building table,
							// otherwise the floor table; the row is tid.
							if (type == null) {
								toiletDao.updateRaw("update toilet set fly = "
										+ mFly + " where id = "
										+ tid);
							} else {
								subToiletDao
										.updateRaw("update subtoilet set fly = "
												+ mFly + " where id = "
												+ tid);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The server correction goes out with uId. On either outcome the callback
						// clears restClient, dismisses the progress dialog and toasts success or
						// failure.
						restClient = ClientAdapter.flyCorrect(uId, mFly,
								new RESTCallback() {
									public void onFinished(String result) {
										restClient = null;
										if (result != null) {
											showToast(getResources().getString(
													R.string.modify_successful));
											dialog.dismiss();
										} else {
											showToast(getResources().getString(
													R.string.modify_failed));
											dialog.dismiss();
										}
									}
								});
						// The editor closes at once, while the progress dialog stays up until the
						// callback runs.
						alertDialog.dismiss();
					} else {
						showToast(getResources().getString(
								R.string.please_select_a_item));
					}
					break;
				case R.id.flyCancel:
					alertDialog.dismiss();
					break;
				default:
					break;
				}
			}
		};

		mOk.setOnClickListener(listener);
		mCancel.setOnClickListener(listener);
		flyBtn0.setOnCheckedChangeListener(rbl);
		flyBtn1.setOnCheckedChangeListener(rbl);
		flyBtn2.setOnCheckedChangeListener(rbl);
		flyBtn3.setOnCheckedChangeListener(rbl);
		flyBtn4.setOnCheckedChangeListener(rbl);
		flyBtn5.setOnCheckedChangeListener(rbl);

	}

	/**
	 * Sends myNewBitmap as the toilet picture. It is compressed to JPEG at quality 60,
	 * Base64-encoded in lines and tagged image/jpeg. onActivityResult sets the field just before
	 * calling this.
	 */
	private void setPic(Bitmap bitmap) {
		String pic = null;
		String mime = null;
		showProgressDialog();
		// When no bitmap is waiting, pic and mime stay null and the request is still sent with
		// them.
		if (myNewBitmap != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			myNewBitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
			byte[] b = baos.toByteArray();
			// The field is cleared once encoded, so a later call does not send the same photo
			// again.
			myNewBitmap = null;
			pic = new String(Base64Coder.encodeLines(b));
			mime = "image/jpeg";
		}

		restClient = ClientAdapter.pictureCorrect(uId, pic, mime,
				new RESTCallback() {
					@Override
					public void onFinished(String result) {
						restClient = null;
						if (result != null) {
							showToast(getResources().getString(
									R.string.modify_successful));
							dialog.dismiss();
						} else {
							showToast(getResources().getString(
									R.string.modify_failed));
							dialog.dismiss();
						}
					}
				});
	}

	/**
	 * Opens the accessible-facility editor. Yes stores 1 and no stores 0 in the
	 * isPhysicallyHandicapped column, following the same flow as the fly editor.
	 */
	private void setFacility() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.facilitycorrect,
				(ViewGroup) findViewById(R.id.tempFacility));
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getParent());
		builder.setView(layout);
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
		final Button mOk = (Button) layout.findViewById(R.id.facilityOK);
		final Button mCancel = (Button) layout.findViewById(R.id.facilityCancel);
		final RadioButton mYes = (RadioButton) layout.findViewById(R.id.facility_btn1);
		final RadioButton mNo = (RadioButton) layout.findViewById(R.id.facility_btn2);

		OnCheckedChangeListener rbl = new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				switch (buttonView.getId()) {
				case R.id.facility_btn1:
					if (isChecked) {
						mFacility = 1;
					}
					break;
				case R.id.facility_btn2:
					if (isChecked) {
						mFacility = 0;
					}
					break;
				default:
					break;
				}
			}
		};

		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.facilityOK:

					// OK needs one of the two buttons checked; mFacility then holds 1 or 0 to
					// match it.
					if (mYes.isChecked() || mNo.isChecked()) {
						showProgressDialog();
						try {
							if (type == null) {
								if (mFacility == 1) {
									deformityDesc.setText(getResources()
											.getString(R.string.have));
								} else {
									if (mFacility == 0) {
										deformityDesc.setText(getResources()
												.getString(R.string.not_have));
									}
								}

								toiletDao
										.updateRaw("update toilet set isPhysicallyHandicapped = "
												+ mFacility
												+ " where id = "
												+ tid);
							} else {
								if (mFacility == 1) {
									deformityDesc.setText(getResources()
											.getString(R.string.have));
								} else if (mFacility == 0) {
									deformityDesc.setText(getResources()
											.getString(R.string.not_have));
								}
								subToiletDao
										.updateRaw("update subtoilet set isPhysicallyHandicapped = "
												+ mFacility
												+ " where id= "
												+ tid);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						restClient = ClientAdapter.facilityCorrect(uId,
								mFacility, new RESTCallback() {
									public void onFinished(String result) {
										restClient = null;
										if (result != null) {
											dialog.dismiss();
											showToast(getResources().getString(
													R.string.modify_successful));
										} else {
											dialog.dismiss();
											showToast(getResources().getString(
													R.string.modify_failed));
										}
									}
								});
						alertDialog.dismiss();
					} else {
						showToast(getResources().getString(
								R.string.please_select_a_item));
					}
					break;
				case R.id.facilityCancel:
					alertDialog.dismiss();
					break;
				default:
					break;
				}
			}
		};

		mOk.setOnClickListener(listener);
		mCancel.setOnClickListener(listener);
		mYes.setOnCheckedChangeListener(rbl);
		mNo.setOnCheckedChangeListener(rbl);

	}

	/**
	 * Opens the cubicle-count editor with a male and a female text field. At least one must be
	 * filled. Each empty field falls back to the currently stored count, so the combined update at
	 * the end writes both columns.
	 */
	private void setDunwei() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.dunweicorrect,
				(ViewGroup) findViewById(R.id.tempDunwei));
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getParent());
		builder.setView(layout);
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
		final EditText manEt = (EditText) layout.findViewById(R.id.dunwei_manNum);
		final EditText womanEt = (EditText) layout.findViewById(R.id.dunwei_womanNum);
		final Button mOk = (Button) layout.findViewById(R.id.dunweiOK);
		final Button mCancel = (Button) layout.findViewById(R.id.dunweiCancel);

		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.dunweiOK:
					String tempM = manEt.getText().toString().trim();
					String tempW = womanEt.getText().toString().trim();
					// Rejects only the case where both trimmed fields are empty.
					if (!(tempM.equals("") && tempW.equals(""))) {
						showProgressDialog();
						try {
							StringBuilder tempDesc = new StringBuilder();
							// A typed male count is shown and written to its column alone, on
							// whichever row object is loaded.
							if (!(tempM.equals(""))) {
								tempDesc.append("男:" + tempM + "个");
								if (sToilet != null) {
									sToilet.setMaleCubicleNumber(Integer
											.parseInt(tempM));
									subToiletDao
											.updateRaw("update subtoilet set maleCubicleNumber = "
													+ tempM
													+ " where id = "
													+ tid);
								} else if (mToilet != null) {
									mToilet.setMaleCubicleNumber(Integer
											.parseInt(tempM));
									toiletDao
											.updateRaw("update toilet set maleCubicleNumber = "
													+ tempM
													+ " where id = "
													+ tid);
								}
							} else if (sToilet != null
									&& sToilet.getMaleCubicleNumber() != 0) {
								tempM = String.valueOf(sToilet
										.getMaleCubicleNumber());
								tempDesc.append("男:"
										+ sToilet.getMaleCubicleNumber()
										+ "个");
							} else if (mToilet != null
									&& mToilet.getMaleCubicleNumber() != 0) {
								tempM = String.valueOf(mToilet
										.getMaleCubicleNumber());
								tempDesc.append("男:"
										+ mToilet.getMaleCubicleNumber()
										+ "个");
							} else {
								tempDesc.append(getResources().getString(
										R.string.male_unknown));
							}
							// The female part starts with a space so it follows the male part on
							// one line.
							if (!(tempW.equals(""))) {
								tempDesc.append(" 女:" + tempW + "个");
								if (sToilet != null) {
									sToilet.setFemaleCubicleNumber(Integer
											.parseInt(tempW));
									subToiletDao
											.updateRaw("update subtoilet set femaleCubicleNumber = "
													+ tempW
													+ " where id = "
													+ tid);
								} else if (mToilet != null) {
									mToilet.setFemaleCubicleNumber(Integer
											.parseInt(tempW));
									toiletDao
											.updateRaw("update toilet set femaleCubicleNumber = "
													+ tempW
													+ " where id = "
													+ tid);
								}
							} else if (sToilet != null
									&& sToilet.getFemaleCubicleNumber() != 0) {
								tempW = String.valueOf(sToilet
										.getFemaleCubicleNumber());
								tempDesc.append(" 女:"
										+ sToilet.getFemaleCubicleNumber()
										+ "个");
							} else if (mToilet != null
									&& mToilet.getFemaleCubicleNumber() != 0) {
								tempW = String.valueOf(mToilet
										.getFemaleCubicleNumber());
								tempDesc.append(" 女:"
										+ mToilet.getFemaleCubicleNumber()
										+ "个");
							} else {
								// When neither input nor stored count exists, the female unknown
								// text is appended after a space.
								tempDesc.append(" "
										+ getResources().getString(
												R.string.female_unknown));
							}
							// A non-numeric entry makes parseInt throw. The catch below logs it,
							// which skips the remaining local writes, but the server call further
							// down still runs.
							chairDesc.setText(tempDesc);

							// The combined update writes both columns to the table that type
							// selects.
							if (type == null) {
								toiletDao
										.updateRaw("update toilet set maleCubicleNumber = "
												+ tempM
												+ ", femaleCubicleNumber = "
												+ tempW
												+ " where id = "
												+ tid);
							} else {
								subToiletDao
										.updateRaw("update subtoilet set maleCubicleNumber = "
												+ tempM
												+ ", femaleCubicleNumber = "
												+ tempW
												+ " where id = "
												+ tid);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// The counts are sent as the strings collected above, including any reused
						// stored values.
						restClient = ClientAdapter.dunweiCorrect(uId, tempM,
								tempW, new RESTCallback() {
									public void onFinished(String result) {
										restClient = null;
										if (result != null) {
											dialog.dismiss();
											showToast(getResources().getString(
													R.string.modify_successful));
										} else {
											dialog.dismiss();
											showToast(getResources().getString(
													R.string.modify_failed));
										}
									}
								});
						alertDialog.dismiss();
					} else {
						showToast(getResources().getString(
								R.string.please_input_a_item_at_least));
					}
					break;
				case R.id.dunweiCancel:
					alertDialog.dismiss();
					break;
				default:
					break;
				}
			}
		};

		mOk.setOnClickListener(listener);
		mCancel.setOnClickListener(listener);
	}

	/**
	 * Opens the crowd editor. Buttons 1 to 5 store 1 to 5, and the text comes from crowd at the
	 * value minus one; for example, button 3 stores 3 and shows crowd[2].
	 */
	private void setCrowd() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.crowdcorrect,
				(ViewGroup) findViewById(R.id.tempCrowd));
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getParent());
		builder.setView(layout);
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
		final RadioButton crowdBtn1 = (RadioButton) layout.findViewById(R.id.crowd_btn1);
		final RadioButton crowdBtn2 = (RadioButton) layout.findViewById(R.id.crowd_btn2);
		final RadioButton crowdBtn3 = (RadioButton) layout.findViewById(R.id.crowd_btn3);
		final RadioButton crowdBtn4 = (RadioButton) layout.findViewById(R.id.crowd_btn4);
		final RadioButton crowdBtn5 = (RadioButton) layout.findViewById(R.id.crowd_btn5);
		final Button mOk = (Button) layout.findViewById(R.id.crowdOK);
		final Button mCancel = (Button) layout.findViewById(R.id.crowdCancel);

		OnCheckedChangeListener rbl = new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				switch (buttonView.getId()) {
				case R.id.crowd_btn1:
					if (isChecked) {
						mCrowd = 1;
					}
					break;
				case R.id.crowd_btn2:
					if (isChecked) {
						mCrowd = 2;
					}
					break;
				case R.id.crowd_btn3:
					if (isChecked) {
						mCrowd = 3;
					}
					break;
				case R.id.crowd_btn4:
					if (isChecked) {
						mCrowd = 4;
					}
					break;
				case R.id.crowd_btn5:
					if (isChecked) {
						mCrowd = 5;
					}
					break;
				default:
					break;
				}
			}
		};

		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.crowdOK:
					if (crowdBtn1.isChecked() || crowdBtn2.isChecked() || crowdBtn3.isChecked()
							|| crowdBtn4.isChecked() || crowdBtn5.isChecked()) {
						showProgressDialog();
						try {
							if (type == null) {
								// The text is shown before the write, so the view changes even if
								// the database update fails.
								crowdDesc.setText(crowd[mCrowd - 1]);
								toiletDao
										.updateRaw("update toilet set crowed = "
												+ mCrowd
												+ " where id = "
												+ tid);
							} else {
								crowdDesc.setText(crowd[mCrowd - 1]);
								subToiletDao
										.updateRaw("update subtoilet set crowed = "
												+ mCrowd
												+ " where id = "
												+ tid);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						restClient = ClientAdapter.crowdCorrect(uId, mCrowd,
								new RESTCallback() {
									public void onFinished(String result) {
										restClient = null;
										if (result != null) {
											showToast(getResources().getString(
													R.string.modify_successful));
											dialog.dismiss();
										} else {
											showToast(getResources().getString(
													R.string.modify_failed));
											dialog.dismiss();
										}
									}
								});
						alertDialog.dismiss();
					} else {
						showToast(getResources().getString(
								R.string.please_select_a_item));
					}
					break;
				case R.id.crowdCancel:
					alertDialog.dismiss();
					break;
				default:
					break;
				}
			}
		};

		mOk.setOnClickListener(listener);
		mCancel.setOnClickListener(listener);
		crowdBtn1.setOnCheckedChangeListener(rbl);
		crowdBtn2.setOnCheckedChangeListener(rbl);
		crowdBtn3.setOnCheckedChangeListener(rbl);
		crowdBtn4.setOnCheckedChangeListener(rbl);
		crowdBtn5.setOnCheckedChangeListener(rbl);

	}

	/**
	 * Opens the opening-time editor, which offers either no limit or a start and end picked from
	 * two spinners. OK turns the choice into one text, "start-end" or the all-day string, and
	 * writes it to the view, the local row and the server.
	 */
	private void setOpen() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.opentimecorrect,
				(ViewGroup) findViewById(R.id.tempOpen));
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getParent());
		builder.setView(layout);
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();

		// Kept so the end spinner can be rebuilt from a slice of this array when the start
		// changes.
		final String[] end = getResources().getStringArray(R.array.endTime);

		final Button mOk = (Button) layout.findViewById(R.id.openOK);
		final Button mCancel = (Button) layout.findViewById(R.id.openCancel);
		final RadioButton noLimitRadioBtn = (RadioButton) layout
				.findViewById(R.id.open_radioBtn_noLimitTime);
		final RadioButton limitRadioBtn = (RadioButton) layout
				.findViewById(R.id.open_radioBtn_limitTime);
		final Spinner startTimeSpinner = (Spinner) layout
				.findViewById(R.id.open_spinner_startTime);
		final Spinner endTimeSpinner = (Spinner) layout
				.findViewById(R.id.open_spinner_endTime);

		// "No limit" starts checked, but the listeners are attached only at the end of this
		// method, so this does not run the handler. The times of an earlier dialog are cleared
		// here as the handler would.
		noLimitRadioBtn.setChecked(true);
		startTime = null;
		endTime = null;
		startTimeSpinner.setEnabled(false);
		endTimeSpinner.setEnabled(false);

		// Both spinners are filled from string arrays and given fixed initial positions 7 and 18.
		// They stay disabled until the limit option is checked.
		ArrayAdapter<CharSequence> startTimeAdapter = ArrayAdapter
				.createFromResource(this, R.array.startTime,
						android.R.layout.simple_dropdown_item_1line);
		startTimeSpinner.setAdapter(startTimeAdapter);
		startTimeSpinner.setSelection(7);
		ArrayAdapter<CharSequence> endTimeAdapter = ArrayAdapter
				.createFromResource(this, R.array.endTime,
						android.R.layout.simple_dropdown_item_1line);
		endTimeSpinner.setAdapter(endTimeAdapter);
		endTimeSpinner.setSelection(18);

		// The two radios uncheck each other by hand. Picking limit copies the current spinner
		// texts into startTime and endTime, so OK has values even if neither spinner is touched.
		OnCheckedChangeListener rbl = new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				switch (buttonView.getId()) {
				case R.id.open_radioBtn_noLimitTime:
					if (isChecked) {
						startTime = null;
						endTime = null;
						limitRadioBtn.setChecked(false);
						startTimeSpinner.setEnabled(false);
						endTimeSpinner.setEnabled(false);
						mOpen = getResources().getString(R.string.open_allday);
					}
					break;
				case R.id.open_radioBtn_limitTime:
					if (isChecked) {
						startTime = startTimeSpinner.getSelectedItem()
								.toString();
						endTime = endTimeSpinner.getSelectedItem().toString();
						noLimitRadioBtn.setChecked(false);
						startTimeSpinner.setEnabled(true);
						endTimeSpinner.setEnabled(true);
					}
					break;
				default:
					break;
				}

			}
		};

		// Spinner changes are ignored while no limit is checked, so the initial selection events
		// do not fill startTime or endTime.
		OnItemSelectedListener adapterListener = new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				switch (parent.getId()) {
				case R.id.open_spinner_startTime:
					if (!noLimitRadioBtn.isChecked()) {
						ArrayList<String> tempList = new ArrayList<String>();
						// The end list is rebuilt from the start's position onward. A start at
						// position 3 gives an end list beginning at end[3], so end positions are
						// then offset by 3 from the array.
						for (int i = position; i < end.length; i++) {
							tempList.add(end[i]);
						}
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(
								getApplicationContext(),
								android.R.layout.simple_dropdown_item_1line,
								tempList);
						endTimeSpinner.setAdapter(adapter);
						startTime = startTimeSpinner.getSelectedItem()
								.toString();
					}
					break;
				case R.id.open_spinner_endTime:
					if (!noLimitRadioBtn.isChecked()) {
						endTime = endTimeSpinner.getSelectedItem().toString();
					}
					break;
				default:
					break;

				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		};

		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.openOK:
					if (noLimitRadioBtn.isChecked() || limitRadioBtn.isChecked()) {
						showProgressDialog();
						// start and end are null once "no limit" was chosen
						if (startTime != null && endTime != null
								&& !startTime.equals("") && !endTime.equals("")) {
							// For a start text A and an end text B this gives "A-B"; otherwise the
							// all-day string is used.
							mOpen = startTime + "-" + endTime;
						} else {
							mOpen = getResources().getString(
									R.string.open_allday);
						}
						try {
							openDesc.setText(mOpen);

							if (type == null) {
								// The time is text, so it is wrapped in quotes inside the raw
								// update.
								toiletDao.updateRaw(
										"update toilet set time = '" + mOpen
												+ "' where id = " + tid);
							} else {
								subToiletDao.updateRaw(
										"update subtoilet set time = '" + mOpen
												+ "' where id = " + tid);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						restClient = ClientAdapter.openCorrect(uId, mOpen,
								new RESTCallback() {
									public void onFinished(String result) {
										restClient = null;
										if (result != null) {
											dialog.dismiss();
											showToast(getResources().getString(
													R.string.modify_successful));
										} else {
											dialog.dismiss();
											showToast(getResources().getString(
													R.string.modify_failed));
										}
									}
								});
						alertDialog.dismiss();
					} else {
						showToast(getResources().getString(
								R.string.please_select_a_item));
					}
					break;
				case R.id.openCancel:
					alertDialog.dismiss();
					break;
				default:
					break;
				}
			}
		};

		mOk.setOnClickListener(listener);
		mCancel.setOnClickListener(listener);
		startTimeSpinner.setOnItemSelectedListener(adapterListener);
		endTimeSpinner.setOnItemSelectedListener(adapterListener);
		noLimitRadioBtn.setOnCheckedChangeListener(rbl);
		limitRadioBtn.setOnCheckedChangeListener(rbl);

	}

	/**
	 * Opens the fee editor. Yes stores 1 and no stores 0 in the fee column, which fillToiletDetail
	 * maps to charge and not-charge.
	 */
	private void setPrice() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.pricecorrect,
				(ViewGroup) findViewById(R.id.tempPrice));
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getParent());
		builder.setView(layout);
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
		final Button mOk = (Button) layout.findViewById(R.id.priceOK);
		final Button mCancel = (Button) layout.findViewById(R.id.priceCancel);
		final RadioButton mYes = (RadioButton) layout.findViewById(R.id.price_btn1);
		final RadioButton mNo = (RadioButton) layout.findViewById(R.id.price_btn2);

		OnCheckedChangeListener rbl = new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				switch (buttonView.getId()) {
				case R.id.price_btn1:
					if (isChecked) {
						mPrice = 1;
					}
					break;
				case R.id.price_btn2:
					if (isChecked) {
						mPrice = 0;
					}
					break;
				default:
					break;
				}
			}
		};

		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.priceOK:

					if (mYes.isChecked() || mNo.isChecked()) {
						showProgressDialog();
						try {
							// Both table branches set the same text, and only the update target
							// differs.
							if (type == null) {
								if (mPrice == 1) {
									priceDesc.setText(getResources().getString(
											R.string.charge));
								} else if (mPrice == 0) {
									priceDesc.setText(getResources().getString(
											R.string.not_charge));
								}

								toiletDao.updateRaw("update toilet set fee = "
										+ mPrice + " where id = " + tid);
							} else {
								if (mPrice == 1) {
									priceDesc.setText(getResources().getString(
											R.string.charge));
								} else if (mPrice == 0) {
									priceDesc.setText(getResources().getString(
											R.string.not_charge));
								}
								subToiletDao
										.updateRaw("update subtoilet set fee = "
												+ mPrice + " where id = " + tid);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						restClient = ClientAdapter.priceCorrect(uId, mPrice,
								new RESTCallback() {
									public void onFinished(String result) {
										restClient = null;
										if (result != null) {
											dialog.dismiss();
											showToast(getResources().getString(
													R.string.modify_successful));
										} else {
											dialog.dismiss();
											showToast(getResources().getString(
													R.string.modify_failed));
										}
									}
								});
						alertDialog.dismiss();
					} else {
						showToast(getResources().getString(
								R.string.please_select_a_item));
					}
					break;
				case R.id.priceCancel:
					alertDialog.dismiss();
					break;
				default:
					break;
				}
			}
		};

		mOk.setOnClickListener(listener);
		mCancel.setOnClickListener(listener);
		mYes.setOnCheckedChangeListener(rbl);
		mNo.setOnCheckedChangeListener(rbl);
	}

	/**
	 * Opens the sanitation editor. Buttons 1 to 5 store 1 to 5 in the sanitation column, and the
	 * shown text is sanitation at the value minus one.
	 */
	private void setHealth() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.healthcorrect,
				(ViewGroup) findViewById(R.id.tempHealth));
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getParent());
		builder.setView(layout);
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
		final RadioButton healthBtn1 = (RadioButton) layout.findViewById(R.id.health_btn1);
		final RadioButton healthBtn2 = (RadioButton) layout.findViewById(R.id.health_btn2);
		final RadioButton healthBtn3 = (RadioButton) layout.findViewById(R.id.health_btn3);
		final RadioButton healthBtn4 = (RadioButton) layout.findViewById(R.id.health_btn4);
		final RadioButton healthBtn5 = (RadioButton) layout.findViewById(R.id.health_btn5);
		final Button mOk = (Button) layout.findViewById(R.id.healthOK);
		final Button mCancel = (Button) layout.findViewById(R.id.healthCancel);

		OnCheckedChangeListener rbl = new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				switch (buttonView.getId()) {
				case R.id.health_btn1:
					if (isChecked) {
						mHealth = 1;
					}
					break;
				case R.id.health_btn2:
					if (isChecked) {
						mHealth = 2;
					}
					break;
				case R.id.health_btn3:
					if (isChecked) {
						mHealth = 3;
					}
					break;
				case R.id.health_btn4:
					if (isChecked) {
						mHealth = 4;
					}
					break;
				case R.id.health_btn5:
					if (isChecked) {
						mHealth = 5;
					}
					break;
				default:
					break;
				}
			}
		};

		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.healthOK:
					if (healthBtn1.isChecked() || healthBtn2.isChecked() || healthBtn3.isChecked()
							|| healthBtn4.isChecked() || healthBtn5.isChecked()) {
						showProgressDialog();
						try {

							if (type == null) {
								sanitationDesc.setText(sanitation[mHealth - 1]);
								toiletDao.updateRaw(
										"update toilet set sanitation = "
												+ mHealth + " where id = " + tid);
							} else {
								sanitationDesc.setText(sanitation[mHealth - 1]);
								subToiletDao
										.updateRaw("update subtoilet set sanitation = "
												+ mHealth + " where id = " + tid);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Sent with uId like the other corrections; the callback always dismisses
						// the progress dialog.
						restClient = ClientAdapter.healthCorrect(uId, mHealth,
								new RESTCallback() {
									public void onFinished(String result) {
										restClient = null;
										if (result != null) {
											showToast(getResources().getString(
													R.string.modify_successful));
											dialog.dismiss();
										} else {
											showToast(getResources().getString(
													R.string.modify_failed));
											dialog.dismiss();
										}
									}
								});
						alertDialog.dismiss();
					} else {
						showToast(getResources().getString(
								R.string.please_select_a_item));
					}
					break;
				case R.id.healthCancel:
					alertDialog.dismiss();
					break;
				default:
					break;
				}
			}
		};

		mOk.setOnClickListener(listener);
		mCancel.setOnClickListener(listener);
		healthBtn1.setOnCheckedChangeListener(rbl);
		healthBtn2.setOnCheckedChangeListener(rbl);
		healthBtn3.setOnCheckedChangeListener(rbl);
		healthBtn4.setOnCheckedChangeListener(rbl);
		healthBtn5.setOnCheckedChangeListener(rbl);
	}

	/**
	 * Opens the paper editor. Yes stores 1 and no stores 0 in the hasPaper column, and the have or
	 * not-have text is shown to match.
	 */
	private void setPaper() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.papercorrect,
				(ViewGroup) findViewById(R.id.tempPaper));
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getParent());
		builder.setView(layout);
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
		final Button mOk = (Button) layout.findViewById(R.id.paperOK);
		final Button mCancel = (Button) layout.findViewById(R.id.paperCancel);
		final RadioButton mYes = (RadioButton) layout
				.findViewById(R.id.paper_btn1);
		final RadioButton mNo = (RadioButton) layout.findViewById(R.id.paper_btn2);

		OnCheckedChangeListener rbl = new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				switch (buttonView.getId()) {
				case R.id.paper_btn1:
					if (isChecked) {
						mPaper = 1;
					}
					break;
				case R.id.paper_btn2:
					if (isChecked) {
						mPaper = 0;
					}
					break;
				default:
					break;
				}
			}
		};

		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.paperOK:

					if (mYes.isChecked() || mNo.isChecked()) {
						showProgressDialog();
						try {
							if (type == null) {
								if (mPaper == 1) {
									paperDesc.setText(getResources().getString(
											R.string.have));
								} else if (mPaper == 0) {
									paperDesc.setText(getResources().getString(
											R.string.not_have));
								}

								toiletDao.updateRaw("update toilet set hasPaper = "
										+ mPaper
										+ " where id = "
										+ tid);
							} else {
								if (mPaper == 1) {
									paperDesc.setText(getResources().getString(
											R.string.have));
								} else if (mPaper == 0) {
									paperDesc.setText(getResources().getString(
											R.string.not_have));
								}
								subToiletDao
										.updateRaw("update subtoilet set hasPaper = "
												+ mPaper
												+ " where id= "
												+ tid);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						restClient = ClientAdapter.paperCorrect(uId, mPaper,
								new RESTCallback() {
									public void onFinished(String result) {
										restClient = null;
										if (result != null) {
											dialog.dismiss();
											showToast(getResources().getString(
													R.string.modify_successful));
										} else {
											dialog.dismiss();
											showToast(getResources().getString(
													R.string.modify_failed));
										}
									}
								});
						alertDialog.dismiss();
					} else {
						showToast(getResources().getString(
								R.string.please_select_a_item));
					}
					break;
				case R.id.paperCancel:
					alertDialog.dismiss();
					break;
				default:
					break;
				}
			}
		};

		mOk.setOnClickListener(listener);
		mCancel.setOnClickListener(listener);
		mYes.setOnCheckedChangeListener(rbl);
		mNo.setOnCheckedChangeListener(rbl);

	}

	/**
	 * Opens the location editor. Unlike the other editors, it only sends the trimmed text to the
	 * server: neither the local row nor the description view is changed.
	 */
	private void setLocation() {

		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.locationcorrect,
				(ViewGroup) findViewById(R.id.tempLocation));
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getParent());
		builder.setView(layout);
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
		final EditText locationEt = (EditText) layout
				.findViewById(R.id.location_editText);
		final Button mOk = (Button) layout.findViewById(R.id.locationOK);
		final Button mCancel = (Button) layout.findViewById(R.id.locationCancel);

		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.locationOK:
					String tempS = locationEt.getText().toString().trim();
					// A blank or all-space entry is refused with a prompt.
					if (!(tempS.equals(""))) {
						showProgressDialog();
						restClient = ClientAdapter.locationCorrect(uId, tempS,
								new RESTCallback() {
									public void onFinished(String result) {
										restClient = null;
										if (result != null) {
											dialog.dismiss();
											showToast(getResources().getString(
													R.string.modify_successful));
										} else {
											dialog.dismiss();
											showToast(getResources().getString(
													R.string.modify_failed));
										}
									}
								});
						alertDialog.dismiss();
					} else {
						showToast(getResources().getString(
								R.string.please_input_address));
					}
					break;
				case R.id.locationCancel:
					alertDialog.dismiss();
					break;
				default:
					break;
				}
			}
		};

		mOk.setOnClickListener(listener);
		mCancel.setOnClickListener(listener);
	}

	/**
	 * Opens the rating editor. Radio clicks, not check changes, set mGrade, so every tap updates
	 * it. On success the comment row is rebuilt from the server's reply rather than from the
	 * stored row.
	 */
	public void setGrade() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.gradecorrect,
				(ViewGroup) findViewById(R.id.testGrade));
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getParent());
		builder.setView(layout);
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
		final RadioButton mGood = (RadioButton) layout.findViewById(R.id.grade_btn1);
		final RadioButton mBetter = (RadioButton) layout.findViewById(R.id.grade_btn2);
		final RadioButton mGeneral = (RadioButton) layout.findViewById(R.id.grade_btn3);
		final RadioButton mBad = (RadioButton) layout.findViewById(R.id.grade_btn4);
		final RadioButton mVery_Bad = (RadioButton) layout
				.findViewById(R.id.grade_btn5);
		final Button mOk = (Button) layout.findViewById(R.id.OK);
		final Button mCancel = (Button) layout.findViewById(R.id.Cancel);

		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.grade_btn1:
					mGrade = 5;
					break;

				case R.id.grade_btn2:
					mGrade = 4;
					break;

				case R.id.grade_btn3:
					mGrade = 3;
					break;

				case R.id.grade_btn4:
					mGrade = 2;
					break;
				case R.id.grade_btn5:
					mGrade = 1;
					break;
				case R.id.OK:
					// A grade of 0 means no button was tapped since the last reset, so the dialog
					// stays open with a prompt.
					if (mGrade == 0) {
						showToast(getResources().getString(
								R.string.please_rating));
						break;
					}

					showProgressDialog();
					restClient = ClientAdapter.rateCorrect(uId, mGrade,
							new RESTCallback() {
								public void onFinished(String result) {
									restClient = null;
									if (result != null) {
										try {
											// The reply is a JSON object whose rating_times and
											// rating fields are read as strings.
											JSONObject object = new JSONObject(
													result);
											String ratingTimes = object
													.getString("rating_times");
											String rating = object
													.getString("rating");
											// One is added to the returned count before display. A
											// reply of "7" with rating "4" shows "8", the literal
											// and evaluations[3].
											int rateTimes = Integer
													.parseInt(ratingTimes) + 1;
											int rate = Integer
													.parseInt(rating);
											String[] evaluations = getResources()
													.getStringArray(
															R.array.massesEvaluation);
											massesEvaluation
													.setText(String
															.valueOf(rateTimes)
															+ "人评价，"
															+ evaluations[rate - 1]);
											dialog.dismiss();
											showToast(getResources().getString(
													R.string.modify_successful));
										} catch (JSONException e) {
											e.printStackTrace();
											dialog.dismiss();
										}
									} else {
										// A null reply is shown as a network problem rather than a
										// failed change.
										dialog.dismiss();
										showToast(getResources().getString(
												R.string.network_exception));
									}
								}
							});
					// Reset after sending and on cancel, so the next rating dialog requires a
					// fresh tap.
					mGrade = 0;
					alertDialog.dismiss();
					break;
				case R.id.Cancel:
					mGrade = 0;
					alertDialog.dismiss();
					break;
				default:
					break;
				}
			}
		};

		mGood.setOnClickListener(listener);
		mBetter.setOnClickListener(listener);
		mGeneral.setOnClickListener(listener);
		mBad.setOnClickListener(listener);
		mVery_Bad.setOnClickListener(listener);
		mOk.setOnClickListener(listener);
		mCancel.setOnClickListener(listener);
	}

	/**
	 * Shows the blocking progress dialog used by every server correction and stores it in dialog
	 * for the callbacks to dismiss. Back cannot close it; its cancel button cancels the pending
	 * request when restClient is set.
	 */
	private void showProgressDialog() {
		dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.updating_data));
		dialog.setIndeterminateDrawable(getResources().getDrawable(
				R.anim.progress)); // 设置ProgressDialog 的进度条
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.setButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (restClient != null) {
							dialog.dismiss();
							// cancel(true) is called on the stored request, which the callbacks
							// otherwise clear when they finish.
							restClient.cancel(true);
						}
					}
				});

		dialog.show();

	}

	/**
	 * Shows a short toast on the application context.
	 */
	private void showToast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 is the camera capture, which writes to toiletphoto.jpg in the app image path.
		// Unless the camera was cancelled, that file is then sent to the crop activity as request 2.
		if (requestCode == 1 && resultCode == RESULT_OK) {

			File file = new File(Ohbabad.ohbabaApp.getImagePath()
					+ "/toiletphoto.jpg");
			// The crop asks for a 4:6 frame scaled to 120 by 180 pixels. With return-data set, the
			// bitmap comes back in the result extras under "data" rather than as a file.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(Uri.fromFile(file), "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 4);// 裁剪框比例
			intent.putExtra("aspectY", 6);
			intent.putExtra("outputX", 120);// 输出图片大小
			intent.putExtra("outputY", 180);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, 2);// 启动裁剪程序
		}
		// Handled whenever data and its extras are present: the cropped bitmap is previewed and
		// passed on to setPic for upload.
		if (requestCode == 2 && data != null) {
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				Bitmap photo = bundle.getParcelable("data");
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				photo.compress(Bitmap.CompressFormat.JPEG, 75, stream);
				myNewBitmap = photo;
				toiletPic.setImageBitmap(photo);
				setPic(myNewBitmap);
			}
		}
	}

	/**
	 * Starts the sos flow. It makes sure the shared map manager exists and is started, then
	 * reverse-geocodes the building's coordinates. When the address arrives, it opens
	 * FunAuthActivity with the coordinates and a message.
	 */
	private void syncWeibo() {
		// The manager is created once, initialised with the app key and kept on the application
		// object; it is started on every call.
		if (Ohbabad.ohbabaApp.mBMapMan == null) {
			Ohbabad.ohbabaApp.mBMapMan = new BMapManager(this);
			Ohbabad.ohbabaApp.mBMapMan.init(Ohbabad.mStrKey,
					new MyGeneralListener());
		}
		Ohbabad.ohbabaApp.mBMapMan.start();
		MKSearch search = new MKSearch();

		// Only onGetAddrResult does anything; the other search results are ignored.
		search.init(Ohbabad.ohbabaApp.mBMapMan, new MKSearchListener() {
			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult res,
					int error) {

			}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult res,
					int error) {

			}

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult res,
					int error) {

			}

			public void onGetAddrResult(MKAddrInfo res, int error) {
				String tempS = "";
				// An error code of 0 with a result gives the street address; otherwise the address
				// part of the message is empty.
				if (res != null && error == 0) {
					tempS = res.strAddr;
				}
				// The message concatenates fixed text, the address, the toilet description and the
				// toilet name. The toilet extra is an empty string.
				Intent intent = new Intent();
				intent.setClass(ToiletDetailActivity.this, FunAuthActivity.class);
				intent.putExtra("toilet", "");
				intent.putExtra("lat", mToilet.getLat());
				intent.putExtra("lon", mToilet.getLon());
				intent.putExtra("content",
						"\u6211\u5728"
								+ tempS
								+ mToilet.getDescription()
								+ "\u7684"
								+ mToilet.getName()
								+ "\u5395\u6240\u91cc@\u5662\u7c91\u7c91,\u5f53\u6211\u521a\u8e72\u4e0b\u53d1\u73b0\u6728\u7eb8\uff0c\u624d\u77e5\u9053\u4e00\u5377\u536b\u751f\u7eb8\u4e5f\u662f\u6709\u73cd\u8d35\u4ef7\u503c\u7684\uff0c\u6c42\u5404\u8def\u597d\u53cb\u3001\u57fa\u53cb\u548c\u964c\u751f\u8e72\u53cb\u679c\u65ad\u6551\u573a\uff0c\u4f60\u5fcd\u5fc3\u770b\u6211\u56e0\u6ca1\u7eb8\u628a\u5751\u5751\u8e72\u7a7f\u561b\uff1f"
								+ "\u522b\u72b9\u8c6b\u5566\uff0c\u5feb\u9001\u7eb8\u5427\uff0c\u54e5\uff08\u59b9\u7eb8\uff09\u5b9e\u5728\u8e72\u4e0d\u52a8\u8001\uff0chelp...");
				ToiletDetailActivity.this.startActivity(intent);
			}

			@Override
			public void onGetPoiResult(MKPoiResult res, int type, int error) {

			}

			@Override
			public void onGetBusDetailResult(MKBusLineResult result,
					int iError) {

			}

		});
		// The lookup runs only when a building row is loaded, so nothing happens in floor mode;
		// the button is hidden there anyway.
		if (mToilet != null) {
			// The toilet's coordinates are stored as Baidu lat/lng. They are scaled by 1E6 into the
			// integer microdegrees that GeoPoint takes. For example, 39.9 becomes 39900000.
			search.reverseGeocode(new GeoPoint(
					(int) (mToilet.getLat() * 1E6),
					(int) (mToilet.getLon() * 1E6)));

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static url so it does not outlive this screen.
		picUrl = null;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Also cleared here, when the user leaves with back.
		picUrl = null;
	}
}
