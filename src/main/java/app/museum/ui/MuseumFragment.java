/*
 * Shows one museum's detail screen inside Act_museum: a parallax header image, action icons,
 * ratings, descriptions, artworks, news, nearby places and a small map with the address. The Route
 * arrives through the fragment arguments. onCreateView binds the views and starts the asynchronous
 * map load, and onMapReady stores the map and calls populateViews, which fills every section and
 * needs that map. Voting runs from a rating bar to showRatingDialog and then VoteTask, whose
 * result comes back as a broadcast to the receiver registered in onResume and is handled by
 * onVoteReceived. Offline download is delegated to the application object and depends on storage
 * permission and on the download settings.
 */
package app.museum.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import app.model.Category;
import app.model.Diary;
import app.model.Link;
import app.model.Link2;
import app.model.Museum;
import app.model.Poi;
import app.model.Route;
import app.model.UserProfile;
import app.museum.task.VoteTask;
import app.transform.CircleTransform;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.activities.Act_all_artworks;
import com.soltelio.artplacemuseum.activities.Act_all_news;
import com.soltelio.artplacemuseum.activities.Act_artwork;
import com.soltelio.artplacemuseum.activities.Act_map;
import com.soltelio.artplacemuseum.activities.Act_museum;
import com.soltelio.artplacemuseum.activities.Act_museum_lite;
import com.soltelio.artplacemuseum.activities.Act_news;
import com.soltelio.artplacemuseum.activities.Act_showImage;
import com.soltelio.artplacemuseum.activities.Act_webview;
import com.soltelio.artplacemuseum.cc.AppUtils;
import com.soltelio.artplacemuseum.cc.DialogHelper;
import com.soltelio.artplacemuseum.cc.DisplayUtils;
import com.soltelio.artplacemuseum.cc.MuseumSingleton;
import com.soltelio.artplacemuseum.cc.NotifyingScrollView;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * The fragment is its own scroll listener, its own click listener for the header icons, links and
 * news rows, and its own map-ready callback, so onClick tells sources apart by view id and
 * onScrolled drives the header animation.
 */
public class MuseumFragment extends Fragment implements NotifyingScrollView.OnScrollChangedListener, OnClickListener, OnMapReadyCallback
{	
	
	private RelativeLayout rootLayout; 
	private RelativeLayout imgLayout;
	private LinearLayout nameLayout;
	
	//header
	private NotifyingScrollView scrollView;
	private ImageView img;
	private TextView txtName;
	private TextView txtTitle;
	private TextView txtCategory;
	private ImageView imgSocials;
	private ImageView imgCall;
	private ImageView imgInfo;
	private ImageView imgDownload;
	private ImageView imgWebsite;
	private View imgSpace;
	private ProgressWheel progressDownload;
	
	//vote section
	private TextView txtAvgVote;
	private RatingBar ratingBarVotes;
	private RatingBar ratingBarVote;
	private TextView txtVoteCount;
	private TextView txtRateText;
	
	//RATE
	private LinearLayout layoutRateUser;
	private ImageView imgRateUser;
	private TextView txtRateUserName;
	
	//map section
	private RelativeLayout layoutMap;
	private MapView mapView;
	private GoogleMap googleMap;
	
	//descriptions section
	private LinearLayout layoutDescriptions;
	
	//artworks section
	private LinearLayout layoutArtworks;
	private TextView txtAllArtworks;
	
	//news section
	private TextView txtCurNewsTitle;
	private TextView txtCurNewsDesc;
	private TextView txtCurNewsDate;
	private ImageView imgCurNews;
	private LinearLayout layoutCurNews;
	private TextView txtAllNews;
	
	//near places
	private LinearLayout layoutNear;
	
	//address section
	private LinearLayout layoutMapAddress;
	private TextView txtAddress;
	
	//CARDS
	private CardView cardDescriptions;
	private CardView cardArtworks;
	private CardView cardNews;
	private CardView cardMap;
	private CardView cardNear;
	
	
	
	/**
	 * Negative vertical offset the header image reaches at full scroll; onCreateView sets it to
	 * minus headerHeight divided by 1.7.
	 */
	private float parallaxFactor;
	/**
	 * Half the screen height in pixels, used as the height of both the header image area and the
	 * spacer under it.
	 */
	private int headerHeight;
	
	/**
	 * The museum being shown; onVoteReceived updates its rating, vote count and own vote in place.
	 */
	private  Route museum;
	/**
	 * Profile of the logged-in user, loaded only when an access token exists; it supplies the
	 * avatar and name in the rating row and in the rating dialog.
	 */
	private UserProfile museumUser;
	
	/**
	 * Holds whichever of the socials, info or rating dialogs was opened last, so a successful vote
	 * broadcast can dismiss it.
	 */
	private Dialog dialog;
	/**
	 * Spinner shown while a vote is being sent; every branch of onVoteReceived dismisses it when
	 * it is showing.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * A new receiver is created in every onResume and unregistered in onPause, so vote results are
	 * handled only while the fragment is resumed.
	 */
	private BroadcastReceiver voteReceiver;
	
	/**
	 * Host activity captured in onAttach; it is used for blurred dialogs, header alpha, the
	 * progress overlay and the isReady check.
	 */
	private Act_museum museumActivity;
	
	/**
	 * Stores the museum as a serializable argument under "museum", which onCreateView reads back,
	 * so the museum is still there when the fragment is recreated from its arguments.
	 */
	public static MuseumFragment newInstance(Route museum)
	{
		
		MuseumFragment frag = new MuseumFragment();
		
		Bundle b = new Bundle();
		b.putSerializable("museum", museum);
		
		frag.setArguments(b);
		
		return frag;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		
		super.onActivityCreated(savedInstanceState);
		
		
	}
	
	/**
	 * The host must be an Act_museum; any other activity makes this cast throw ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity) 
	{
		
		museumActivity = (Act_museum) activity;
		
		super.onAttach(activity);
		
	}
	
	/**
	 * Mirrors onResume: the receiver registered there is removed here, and the MapView is paused,
	 * because a MapView needs each lifecycle call forwarded from its host.
	 */
	@Override
	public void onPause() 
	{
		
		getActivity().unregisterReceiver(voteReceiver);
		
		mapView.onPause();
		
		super.onPause();
		
	}
	
	
	@Override
	public void onResume() 
	{
		
		// Only intents with the vote action reach the receiver, and onVoteReceived checks the
		// action again before it applies a vote.
		IntentFilter intentFilter = new IntentFilter("com.soltelio.artplacemuseum.ACTION_VOTE");
		
		voteReceiver = new BroadcastReceiver() 
		{
			
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				
				onVoteReceived(intent);
				
			}
			
		};
		
		// A registration failure is swallowed so the rest of onResume still runs.
		try
		{
			
			getActivity().registerReceiver(voteReceiver, intentFilter);
			
		}
		catch(IllegalArgumentException e)
		{
			
			//SILENCE
			
		}
		
		// The user is reloaded on every resume, so a login made on another screen shows up here.
		if(DisplayUtils.hasAccessToken(getActivity()))
		{
			
			museumUser = AppUtils.loadUser(museumActivity);
			
		}
		
		onDataChanged();
		
		mapView.onResume();
		
		super.onResume();
		
		
	}
	
	/**
	 * Inflates the layout, reads the museum argument, binds every view and sizes the
	 * header-related parts. No museum data is filled in here, because populateViews waits for the
	 * map callback requested at the end.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		
		
		
		//initialize layout
		final View view = inflater.inflate(R.layout.frag_museum, null);
		
		//get passed museum
			if(getArguments() != null)
			{
				
				// When there are no arguments, museum stays null and onMapReady skips
				// populateViews.
				museum = (Route) getArguments().getSerializable("museum");
				
			}
		
		//layouts
		rootLayout = (RelativeLayout) view.findViewById(R.id.frag_home_layout);
		scrollView = (NotifyingScrollView) view.findViewById(R.id.frag_home_sview);
		nameLayout = (LinearLayout) view.findViewById(R.id.frag_home_layout_name);
		imgSpace = view.findViewById(R.id.frag_home_img_space);
		imgLayout = (RelativeLayout) view.findViewById(R.id.frag_home_layout_img);
		
		//image
		img = (ImageView) view.findViewById(R.id.frag_home_img);
		
		//name
		txtName = (TextView) view.findViewById(R.id.frag_home_txt_name);
		txtTitle = (TextView) view.findViewById(R.id.frag_home_txt_title);
		txtCategory = (TextView) view.findViewById(R.id.frag_home_txt_category_name);
		
		//icons
		imgSocials = (ImageView) view.findViewById(R.id.frag_home_img_socials);
		imgCall = (ImageView) view.findViewById(R.id.frag_home_img_call);
		imgInfo = (ImageView) view.findViewById(R.id.frag_home_img_info);
		imgDownload = (ImageView) view.findViewById(R.id.frag_home_img_download);
		imgWebsite = (ImageView) view.findViewById(R.id.frag_home_img_website);
		
		//download
		progressDownload = (ProgressWheel) view.findViewById(R.id.frag_home_pbar_download);
		
		//votes
		txtAvgVote = (TextView) view.findViewById(R.id.frag_home_txt_avg_vote);
		txtVoteCount = (TextView) view.findViewById(R.id.frag_home_txt_n_votes);
		txtRateText = (TextView) view.findViewById(R.id.frag_home_txt_rate_txt);
		layoutRateUser = (LinearLayout) view.findViewById(R.id.frag_home_rate_user_layout);
		imgRateUser = (ImageView) view.findViewById(R.id.frag_home_rate_user_img);
		txtRateUserName = (TextView) view.findViewById(R.id.frag_home_rate_user_txt_name);
		ratingBarVote = (RatingBar) view.findViewById(R.id.frag_home_vote_ratingbar);
		ratingBarVotes = (RatingBar) view.findViewById(R.id.frag_home_vote_rating_votes);
		
		//descriptions
		layoutDescriptions = (LinearLayout) view.findViewById(R.id.frag_home_layout_descriptions);
		
		//cards
		cardDescriptions = (CardView) view.findViewById(R.id.frag_home_card_descriptions);
		cardNear = (CardView) view.findViewById(R.id.frag_home_card_near);
		cardArtworks = (CardView) view.findViewById(R.id.frag_home_card_artworks);
		cardMap = (CardView) view.findViewById(R.id.frag_home_card_map);
		cardNews = (CardView) view.findViewById(R.id.frag_home_card_news);
		
		//near places
		layoutNear = (LinearLayout) view.findViewById(R.id.frag_home_near_layout);
		
		//artworks
		layoutArtworks = (LinearLayout) view.findViewById(R.id.frag_home_layout_artworks);
		txtAllArtworks = (TextView) view.findViewById(R.id.frag_home_txt_all_artworks);
		
		//news
		txtCurNewsTitle = (TextView) view.findViewById(R.id.frag_home_txt_cur_news_title);
		txtCurNewsDesc = (TextView) view.findViewById(R.id.frag_home_txt_cur_news_desc);
		txtCurNewsDate = (TextView) view.findViewById(R.id.frag_home_txt_cur_news_date);
		imgCurNews = (ImageView) view.findViewById(R.id.frag_home_img_cur_news);
		layoutCurNews = (LinearLayout) view.findViewById(R.id.frag_home_layout_cur_news);
		txtAllNews = (TextView) view.findViewById(R.id.frag_home_txt_all_news);
		
		//map
		layoutMap = (RelativeLayout) view.findViewById(R.id.frag_home_map_layout);
		mapView = (MapView) view.findViewById(R.id.frag_home_map);
		txtAddress = (TextView) view.findViewById(R.id.frag_home_txt_address);
		layoutMapAddress = (LinearLayout) view.findViewById(R.id.frag_home_map_address);
		
		//parallax factor
		headerHeight = DisplayUtils.getScreenHeight(getActivity()) / 2;
		// On a 1920 px tall screen, headerHeight is 960 and the factor is -(960 / 1.7), about
		// -564.7, so the image moves up at most about 565 px while the page scrolls through the
		// whole image height.
		parallaxFactor = (float) - (headerHeight / 1.7);
		
		//rate icon sizes
		int iconSize = DisplayUtils.getScreenWidth(getActivity()) / 9;
		// The avatar is a square one ninth of the screen width per side, for example 120 px on a
		// 1080 px wide screen.
		LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) imgRateUser.getLayoutParams();
		layoutParams2.width = iconSize;
		layoutParams2.height= iconSize;
		imgRateUser.setLayoutParams(layoutParams2);
		
		//click listeners
		layoutMapAddress.setOnClickListener(this);
		imgSpace.setOnClickListener(this);
		imgInfo.setOnClickListener(this);
		imgWebsite.setOnClickListener(this);
		txtAllArtworks.setOnClickListener(this);
		txtAllNews.setOnClickListener(this);
		layoutCurNews.setOnClickListener(this);
		layoutMapAddress.setOnClickListener(this);
		scrollView.setOnScrollChangedListener(this);
		
		//load logged user
		if(DisplayUtils.hasAccessToken(getActivity()))
		{
			
			museumUser = AppUtils.loadUser(museumActivity);
			
		}
		
		// The map card is the screen height divided by 2.2, truncated; a 1920 px screen gives 872
		// px.
		layoutMap.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (DisplayUtils.getScreenHeight(getActivity())/2.2)));
		
		//download progress wheel
		BitmapDrawable bd=(BitmapDrawable) imgDownload.getDrawable();
		// The progress wheel is sized to 1.5 times the download icon's bitmap, so a 48 by 48 px
		// icon gets a 72 by 72 px wheel. The cast above requires the icon's drawable to be a
		// BitmapDrawable.
		int oHeight=(int) (bd.getBitmap().getHeight() * 1.5);
		int oWidth =(int) (bd.getBitmap().getWidth() * 1.5);
		progressDownload.getLayoutParams().width = oWidth;
		progressDownload.getLayoutParams().height = oHeight;
		
		// The MapView needs onCreate before any other lifecycle call; getMapAsync then delivers
		// the map to onMapReady, which triggers populateViews.
		mapView.onCreate(savedInstanceState);
		mapView.getMapAsync(this);
		
		return view;
		
		
	}
	
	/**
	 * Builds a full-screen dialog in which six known networks each have a row, hidden by default.
	 * A row is shown and linked when a museum link carries that network's name and an address
	 * other than "". Tapping a row's text opens Act_webview with that link. When no row is shown,
	 * a placeholder text appears instead.
	 */
	private void showSocialsDialog()
	{
		
		dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_socials);
		// The transparent window background together with the full-screen size lets the layout
		// draw its own frame over the blurred host.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.height = DisplayUtils.getScreenHeight(getActivity());
		params.width = DisplayUtils.getScreenWidth(getActivity());
		dialog.getWindow().setAttributes(params);
		
		ImageView imgClose = (ImageView) dialog.findViewById(R.id.dialog_info_close);
		TextView txtFB = (TextView) dialog.findViewById(R.id.dialog_socials_facebook);
		TextView txtIG = (TextView) dialog.findViewById(R.id.dialog_socials_instagram);
		TextView txtLI = (TextView) dialog.findViewById(R.id.dialog_socials_linkedin);
		TextView txtPI = (TextView) dialog.findViewById(R.id.dialog_socials_pinterest);
		TextView txtTW = (TextView) dialog.findViewById(R.id.dialog_socials_twitter);
		TextView txtYT = (TextView) dialog.findViewById(R.id.dialog_socials_youtube);
		
		TextView txtNoSocials = (TextView) dialog.findViewById(R.id.dialog_socials_nosocials);
		
		RelativeLayout layoutFB = (RelativeLayout) dialog.findViewById(R.id.dialog_socials_layout_facebook);
		RelativeLayout layoutIG = (RelativeLayout) dialog.findViewById(R.id.dialog_socials_layout_instagram);
		RelativeLayout layoutLI = (RelativeLayout) dialog.findViewById(R.id.dialog_socials_layout_linkedin);
		RelativeLayout layoutPI = (RelativeLayout) dialog.findViewById(R.id.dialog_socials_layout_pinterest);
		RelativeLayout layoutTW = (RelativeLayout) dialog.findViewById(R.id.dialog_socials_layout_twitter);
		RelativeLayout layoutYT = (RelativeLayout) dialog.findViewById(R.id.dialog_socials_layout_youtube);
		
		ImageView imgFB = (ImageView) dialog.findViewById(R.id.dialog_socials_img_facebook);
		ImageView imgIG = (ImageView) dialog.findViewById(R.id.dialog_socials_img_instagram);
		ImageView imgLI = (ImageView) dialog.findViewById(R.id.dialog_socials_img_linkedin);
		ImageView imgPI = (ImageView) dialog.findViewById(R.id.dialog_socials_img_pinterest);
		ImageView imgTW = (ImageView) dialog.findViewById(R.id.dialog_socials_img_twitter);
		ImageView imgYT = (ImageView) dialog.findViewById(R.id.dialog_socials_img_youtube);
		
		layoutFB.setVisibility(View.GONE);
		layoutIG.setVisibility(View.GONE);
		layoutLI.setVisibility(View.GONE);
		layoutPI.setVisibility(View.GONE);
		layoutTW.setVisibility(View.GONE);
		layoutYT.setVisibility(View.GONE);
		
		// Set only when at least one row becomes visible; it decides whether the placeholder text
		// is shown.
		boolean hasData = false;
		
		if(museum.getLinks().size() == 0 && museum.getLinks() == null)
		{
			
			
			
		}
		else
		{
			
			for(int i= 0; i < museum.getLinks().size(); i++)
			{
				
				// Declared final because the click listener created in the matching case reads the
				// link later, on tap.
				final Link2 link = museum.getLinks().get(i);
				
				final String label = link.getName();
				final String url = link.getLink();
				
				//skip links without an address
				if(!"".equals(url))
				{
					
					// The match is exact and case-sensitive, so a name such as "facebook" or any
					// network outside these six adds no row.
					switch(label)
					{
						
						case "Facebook" :
								
								layoutFB.setVisibility(View.VISIBLE);
								txtFB.setText(museum.getLinks().get(i).getLink());
								
								txtFB.setOnClickListener(new OnClickListener() 
								{
									
									@Override
									public void onClick(View v) 
									{
										
										Intent myIntent = new Intent(getActivity().getApplicationContext(), Act_webview.class);
										myIntent.putExtra("url", link.getLink());
										myIntent.putExtra("title", getString(R.string.website));
										startActivity(myIntent);
										
									}
								});
								hasData = true;
							break;
						case "Instagram" :
								
								layoutIG.setVisibility(View.VISIBLE);
								txtIG.setText(museum.getLinks().get(i).getLink());
								
								txtIG.setOnClickListener(new OnClickListener() 
								{
									
									@Override
									public void onClick(View v) 
									{
										
										Intent myIntent = new Intent(getActivity().getApplicationContext(), Act_webview.class);
										myIntent.putExtra("url", link.getLink());
										myIntent.putExtra("title", getString(R.string.website));
										startActivity(myIntent);
										
									}
								});
								hasData = true;
							break;
						case "Linkedin" :
								
								layoutLI.setVisibility(View.VISIBLE);
								txtLI.setText(museum.getLinks().get(i).getLink());
								
								txtLI.setOnClickListener(new OnClickListener() 
								{
									
									@Override
									public void onClick(View v) 
									{
										
										Intent myIntent = new Intent(getActivity().getApplicationContext(), Act_webview.class);
										myIntent.putExtra("url", link.getLink());
										myIntent.putExtra("title", getString(R.string.website));
										startActivity(myIntent);
										
									}
								});
								hasData = true;
							break;
						case "Pinterest" :
								
								layoutPI.setVisibility(View.VISIBLE);
								txtPI.setText(museum.getLinks().get(i).getLink());
								
								txtPI.setOnClickListener(new OnClickListener() 
								{
									
									@Override
									public void onClick(View v) 
									{
										
										Intent myIntent = new Intent(getActivity().getApplicationContext(), Act_webview.class);
										myIntent.putExtra("url", link.getLink());
										myIntent.putExtra("title", getString(R.string.website));
										startActivity(myIntent);
										
									}
								});
								hasData = true;
							break;
						case "Twitter" :
								
								layoutTW.setVisibility(View.VISIBLE);
								txtTW.setText(museum.getLinks().get(i).getLink());
								
								txtTW.setOnClickListener(new OnClickListener() 
								{
									
									@Override
									public void onClick(View v) 
									{
										
										Intent myIntent = new Intent(getActivity().getApplicationContext(), Act_webview.class);
										myIntent.putExtra("url", link.getLink());
										myIntent.putExtra("title", getString(R.string.website));
										startActivity(myIntent);
										
									}
								});
								hasData = true;
							break;
						case "Youtube" :
								
								layoutYT.setVisibility(View.VISIBLE);
								txtYT.setText(museum.getLinks().get(i).getLink());
								
								txtYT.setOnClickListener(new OnClickListener() 
								{
									
									@Override
									public void onClick(View v) 
									{
										
										Intent myIntent = new Intent(getActivity().getApplicationContext(), Act_webview.class);
										myIntent.putExtra("url", link.getLink());
										myIntent.putExtra("title", getString(R.string.website));
										startActivity(myIntent);
										
									}
								});
								hasData = true;
							break;
					
					}
					
				}
				
			}
			
		}
		
		if(!hasData)
		{
			
			txtNoSocials.setVisibility(View.VISIBLE);
			txtNoSocials.setText(R.string.no_socials);
			
		}
		
		imgClose.setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				
				dialog.dismiss();
				
			}
		});
		
		// The dialog is shown through the host activity, which blurs the screen behind it.
		museumActivity.showBlurredDialog(dialog);
		
	}
	
	/**
	 * Opens a full-screen dialog with two sections: service tiles built from museum.getIndices()
	 * and weekly opening hours from museum.getOpeningTimes(). Each section is hidden when its list
	 * is null; the services section is also hidden when its list is empty.
	 */
	public void showInfoDialog()
	{
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_info_museum);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.height = DisplayUtils.getScreenHeight(getActivity());
		params.width = DisplayUtils.getScreenWidth(getActivity());
		dialog.getWindow().setAttributes(params);
		
		LinearLayout layoutServices = (LinearLayout) dialog.findViewById(R.id.dialog_info_museum_layout_services);
		LinearLayout layoutTimetable = (LinearLayout) dialog.findViewById(R.id.dialog_info_museum_layout_timetable);
		
		LinearLayout layoutServicesContainer = (LinearLayout) dialog.findViewById(R.id.dialog_info_museum_services_layout);
		
		TextView txtMon = (TextView) dialog.findViewById(R.id.dialog_info_museum_txt_time_monday);
		TextView txtThu = (TextView) dialog.findViewById(R.id.dialog_info_museum_txt_time_thursday);
		TextView txtWed = (TextView) dialog.findViewById(R.id.dialog_info_museum_txt_time_wednesday);
		TextView txtTue = (TextView) dialog.findViewById(R.id.dialog_info_museum_txt_time_tuesday);
		TextView txtFri = (TextView) dialog.findViewById(R.id.dialog_info_museum_txt_time_friday);
		TextView txtSat = (TextView) dialog.findViewById(R.id.dialog_info_museum_txt_time_saturday);
		TextView txtSun = (TextView) dialog.findViewById(R.id.dialog_info_museum_txt_time_sunday);
		
		ImageView imgClose = (ImageView) dialog.findViewById(R.id.dialog_info_museum_img_close);
		
		View lineService1 = dialog.findViewById(R.id.dialog_info_museum_line_services_1);
		View lineService2 = dialog.findViewById(R.id.dialog_info_museum_line_services_2);
		View lineTimetable1 = dialog.findViewById(R.id.dialog_info_museum_line_timetable_1);
		View lineTimetable2 = dialog.findViewById(R.id.dialog_info_museum_line_timetable_2);
		
		int offset = getResources().getDimensionPixelOffset(R.dimen.padding_medium);
		String servicesTitle = getString(R.string.services_museum);
		
		// The divider width is the services title measured with the Monday text's paint plus
		// medium padding; a title 300 px wide with 24 px of padding gives 324 px dividers.
		Rect bounds = new Rect();  
		Paint textPaint = txtMon.getPaint();  
		textPaint.getTextBounds(servicesTitle,0,servicesTitle.length(),bounds);
		
		int lineWidth = bounds.width() + offset;
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lineService1.getLayoutParams();
		layoutParams.width = lineWidth;
		lineService1.setLayoutParams(layoutParams);
		// One LayoutParams instance is shared by all four dividers, so they always have the same
		// width.
		lineService2.setLayoutParams(layoutParams);
		lineTimetable1.setLayoutParams(layoutParams);
		lineTimetable2.setLayoutParams(layoutParams);
		
		if(museum.getIndices() != null)
		{
			
			if(museum.getIndices().size() != 0)
			{
				
				final int offsetS = getResources().getDimensionPixelOffset(R.dimen.padding_xx_small);
				
				// Each service tile is the screen width divided by 5.5 (196 px on a 1080 px
				// screen), with an extra-extra-small margin on every side.
				LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams((int) (DisplayUtils.getScreenWidth(getActivity()) / 5.5), LinearLayout.LayoutParams.WRAP_CONTENT);
				params2.setMargins(offsetS, offsetS, offsetS, offsetS);
				
				for(int i= 0; i < museum.getIndices().size(); i++)
				{
					
					// The service index selects both the icon and the label through AppUtils.
					int serviceIndex = museum.getIndices().get(i);
					
					View view = inflater.inflate(R.layout.item_service, null);
					
					ImageView img = (ImageView) view.findViewById(R.id.item_service_img);
					TextView txt =  (TextView) view.findViewById(R.id.item_service_txt);
					
					img.setImageResource(AppUtils.getServiceIconRes(getActivity(), serviceIndex));
					
					txt.setText(AppUtils.getServiceLabelRes(getActivity(), serviceIndex));
					
					view.setLayoutParams(params2);
					
					layoutServicesContainer.addView(view);
					
				}
				
				// The listener detaches itself on the first layout pass and does nothing else. The
				// version check uses the deprecated removal call below API 16, where the newer
				// method does not exist.
				final ViewTreeObserver vto = layoutServicesContainer.getViewTreeObserver();
				vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() 
                {
					
                @SuppressWarnings("deprecation")
				@SuppressLint("NewApi")
				@Override
                public void onGlobalLayout() 
                {
                	 
                   if (Build.VERSION.SDK_INT < 16) 
                   {
                	   
                	   layoutServicesContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                	   
                   } 
                   else 
                   {
                	   
                 	  layoutServicesContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                 	  
                   }
                   
                    
                }
            });
				
			}
			else
			{
				
				layoutServices.setVisibility(View.GONE);
				
			}
			
		}
		else
		{
			
			layoutServices.setVisibility(View.GONE);
			
		}
		
		if(museum.getOpeningTimes() != null)
		{
			
			for(int i= 0; i < museum.getOpeningTimes().size(); i++)
			{
				
				Category category = museum.getOpeningTimes().get(i);
				// Each day's intervals become one "key - value" line per pair, with newlines only
				// between lines; pairs 09:00/13:00 and 15:00/19:00 give two lines, "09:00 - 13:00"
				// and "15:00 - 19:00".
				StringBuilder hours = new StringBuilder();
				
				for(int j=0; j < category.getPairs().size(); j++)
				{
					
					hours.append(category.getPairs().get(j).getKey() + " - " + category.getPairs().get(j).getValue());
					
					if(j+1 < category.getPairs().size())
					{
						
						hours.append("\n");
						
					}
					
				}
				
				// Day ids run from 0 for Sunday to 6 for Saturday. Any other id is skipped, and
				// days with no entry keep the layout's default text.
				switch(category.getId())
				{
					
					case 0 :
							txtSun.setText(hours);
						break;
						
					case 1 :
							txtMon.setText(hours);
						break;
						
					case 2 :
							txtTue.setText(hours);
						break;
						
					case 3 :
							txtWed.setText(hours);
						break;
						
					case 4 :
							txtThu.setText(hours);
						break;
						
					case 5 :
							txtFri.setText(hours);
						break;
						
					case 6 :
							txtSat.setText(hours);
						break;
						
				}
				
			}
			
		}
		else
		{
			
			layoutTimetable.setVisibility(View.GONE);
			
		}
		
				
				
		
		imgClose.setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				
				dialog.dismiss();
				
			}
		});
		
		
		museumActivity.showBlurredDialog(dialog);
		
		
	}
	
	/**
	 * Shows the rating dialog preset to value, with the user's avatar over the museum image.
	 * Confirming starts VoteTask with the bar's current rating and shows a progress dialog;
	 * onVoteReceived handles the outcome later. museumUser must already be loaded, because its
	 * image URL is read directly.
	 */
	public void showRatingDialog(final float value)
	{
		
		dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_rating);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		int offset = getResources().getDimensionPixelOffset(R.dimen.padding_mlarge);
		// The dialog is the screen width minus a large padding on each side; with 32 px padding on
		// a 1080 px screen it is 1016 px wide.
		params.width = DisplayUtils.getScreenWidth(getActivity()) - (offset * 2);
		dialog.getWindow().setAttributes(params);
		
		View blankSpace = dialog.findViewById(R.id.dialog_rating_blank_space);
		
		ImageView img = (CircleImageView) dialog.findViewById(R.id.dialog_rating_img_user);
		ImageView imgEvent = (ImageView) dialog.findViewById(R.id.dialog_rating_img_item);
		
		final RatingBar ratingBar = (RatingBar) dialog.findViewById(R.id.dialog_rating_ratingbar);
		
		TextView txtCancel = (TextView) dialog.findViewById(R.id.dialog_rating_txt_cancel);
		TextView txtConfirm = (TextView) dialog.findViewById(R.id.dialog_rating_txt_confirm);
		
		// The image strips are the screen width divided by 4.5 in height (240 px on a 1080 px
		// screen), and the round avatar is a square of that size centred over the blank space.
		int size = (int) (DisplayUtils.getScreenWidth(getActivity()) / 4.5);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(DisplayUtils.getScreenWidth(getActivity()), size);
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(size, size);
		params3.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		imgEvent.setLayoutParams(params2);
		blankSpace.setLayoutParams(params2);
		img.setLayoutParams(params3);
		
		((MuseumSingleton) getActivity().getApplication()).loadCircleImage(getActivity(), museumUser.getImageUrl(), img);
		((MuseumSingleton) getActivity().getApplication()).loadImageNoCache(getActivity(), museum.getImageUrl(), imgEvent);
		
		txtConfirm.setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				
				// The progress dialog is stored in the field so onVoteReceived can dismiss it when
				// the broadcast arrives; the vote itself is sent with the bar's rating at the
				// moment of the tap.
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(getString(R.string.please_wait));
				progressDialog.show();
				
				//vote to server
				new VoteTask(getActivity(), getActivity().getApplication(), museum.getId(), "museum", ratingBar.getRating()).execute();
				
			}
		});
		
		txtCancel.setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				
				dialog.dismiss();
				
			}
		});
		
		ratingBar.setRating(value);
		
		ratingBar.setOnRatingBarChangeListener(new OnRatingBarChangeListener() 
		{
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,	boolean fromUser) 
			{
				
				// The bar never rests at zero: a drag down to zero snaps back to half a star, so
				// the lowest vote sent is 0.5.
				if(rating == 0)
				{
					
					ratingBar.setRating(0.5f);
					
				}
				
			}
		});
		
		museumActivity.showBlurredDialog(dialog);
		
		
	}

	/**
	 * Turns the scroll offset into a ratio from 0 to 1 of the header image height, then moves the
	 * header image, the name block and the toolbar by that ratio.
	 */
	@Override
	public void onScrolled(ScrollView sv, int x, int y, int oldx, int oldy) 
	{
		
		// This local shadows the field: the image's measured height, not half the screen, bounds
		// the ratio here.
		final int headerHeight = img.getHeight();
		
		// y is clamped to between 0 and the image height before dividing. With a 960 px image, y =
		// 480 gives 0.5; overscroll below zero gives 0 and scrolling past the image gives 1.
		final float ratio = (float) Math.min(Math.max(y, 0), headerHeight) / headerHeight;
		// With the -564.7 factor, a ratio of 0.5 moves the image up 282 px while the name block
		// moves by the full scroll. This lag is the parallax effect. The toolbar alpha gets ratio
		// * 255, so 0.5 gives 127.
		final int newTop = (int) (parallaxFactor * ratio);
		
		//name transition
		nameLayout.setTranslationY( - scrollView.getScrollY());
		
		//header transition
		img.setTranslationY(newTop);
		
		//navbar transition
		museumActivity.setHeaderAlpha(ratio, (int)(ratio * 255));
		
	}
	
	/**
	 * The checks are independent rather than an else chain, and each view runs the action whose id
	 * it matches. The call, socials and download icons reach this method only when populateViews
	 * registered them.
	 */
	@Override
	public void onClick(View v) 
	{
		
		//open image zoomable
		if(v.getId() == imgSpace.getId())
		{
			
			Intent myIntent = new Intent(getActivity(), Act_showImage.class);
			myIntent.putExtra("image", museum.getImageUrl());
			startActivity(myIntent);
			
		}
		
		if(v.getId() == imgCall.getId())
		{
			
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			// Dials the number of the first region phone. The call button is wired only when that phone
			// list is non-empty.
			callIntent.setData(Uri.parse("tel:" + museum.getRegion().getPhones().get(0).getNumber()));
			startActivity(callIntent);
			
		}
		
		if(v.getId() == imgSocials.getId())
		{
			
			showSocialsDialog();
			
		}
		
		if(v.getId() == imgDownload.getId())
		{
			
			downloadMuseum(false);
			
		}
		
		if(v.getId() == imgInfo.getId())
		{
			
			showInfoDialog();
			
		}
		
		if(v.getId() == imgWebsite.getId())
		{
			
			Intent myIntent = new Intent(getActivity(), Act_webview.class);
			myIntent.putExtra("url", museum.getWebsite());
			myIntent.putExtra("title", getString(R.string.website));
			startActivity(myIntent);
		
		}
		
		if(v.getId() == layoutCurNews.getId())
		{
			
			Intent myIntent = new Intent(getActivity(), Act_news.class);
			// Opens the first news entry, which is the same one loadNews shows in the card.
			myIntent.putExtra("news", museum.getEntries().get(0));
			myIntent.putExtra("museum_id", museum.getId());
			myIntent.putExtra("museum_name", museum.getName());
			startActivity(myIntent);
			
		}
		
		if(v.getId() == layoutMapAddress.getId())
		{
			
			// Passes the museum's latitude and longitude as the destination of a maps directions
			// URL through ACTION_VIEW, so whichever app handles that URL receives the destination.
			startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + museum.getRegion().getLatitude() + "," + museum.getRegion().getLongitude())));
			
		}
		
		if(v.getId() == txtAllNews.getId())
		{
			
			Intent myIntent = new Intent(getActivity(), Act_all_news.class);
			myIntent.putExtra("news", museum.getEntries());
			myIntent.putExtra("museum_id", museum.getId());
			myIntent.putExtra("museum_name", museum.getName());
			startActivity(myIntent);
			
		}
		
		if(v.getId() == txtAllArtworks.getId())
		{
			
			Intent myIntent = new Intent(getActivity(), Act_all_artworks.class);
			myIntent.putExtra("pictures", museum.getExtras());
			myIntent.putExtra("museum_id", museum.getId());
			myIntent.putExtra("museum_name", museum.getName());
			startActivity(myIntent);
			
		}
		
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	{
		
		// 255 is the request code downloadMuseum uses when it asks for storage permissions, so
		// only that request is handled here.
		if(requestCode == 255)
		{
			
			// An empty result array means the request was cancelled, and it is treated as a
			// denial. The write permission (the second one asked) is the one downloadMuseum needs.
			if(grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)
			{
				
				//permission accepted
				downloadMuseum(false);
				
			}
			else
			{
				
				//permission denied -> verbosity
				DisplayUtils.showToast(getActivity(), getString(R.string.need_accept_permission_download));
				
			}
			
		}
		
	}
	
	/**
	 * Returns true only when a stored copy exists, the network is up and the stored updatedAt is
	 * lower than the current one. In that case the stale files are removed first, and then a fresh
	 * download starts in update mode. A missing copy or no network returns false and changes
	 * nothing.
	 */
	public boolean updateIfOutdated()
	{
		
		Route storedMuseum = AppUtils.loadMuseum(getActivity(), museum.getId());

		if(storedMuseum == null)
		{
			
			return false;
			
		}
		
		if(!DisplayUtils.isNetworkAvailable(getActivity()))
		{
			
			return false;
			
		}
		
		// Equal timestamps count as current: stored 100 against current 120 triggers an update,
		// while 120 against 120 does not.
		if(storedMuseum.getUpdatedAt() < museum.getUpdatedAt())
		{
			
			//user downloaded older version than current -> should update
			((MuseumSingleton) getActivity().getApplication()).removeStaleMuseumFiles(getActivity(), museum);
			downloadMuseum(true);
			
			return true;
			
		}
		else
		{
			
			return false;
			
		}
		
	}
	
	/**
	 * Without write permission, it requests read and write storage access with code 255, and
	 * onRequestPermissionsResult calls back here once access is granted. With permission,
	 * AppUtils.shouldAllowDownload decides between starting now and queueing the museum in the
	 * to-do file, with a toast that says when the download will run.
	 */
	public void downloadMuseum(boolean update)
	{
		
		//download files, notify progressbar on UI
		if(DisplayUtils.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			
			if(AppUtils.shouldAllowDownload(getActivity()))
			{
				
				// The icon is swapped for the progress wheel, and both views are handed to the
				// application, which updates them as the download advances.
				progressDownload.setVisibility(View.VISIBLE);
				imgDownload.setVisibility(View.GONE);
				
				MuseumSingleton application = (MuseumSingleton) getActivity().getApplication();
		    	
		    	application.startMuseumDownload(getActivity(), AppUtils.getMuseumFileUrls(museum), museum, imgDownload, progressDownload);
		    	
		    	// Detaching the listener stops a second tap from starting a parallel download.
		    	imgDownload.setOnClickListener(null);
				
		    	if(update)
		    	{
		    		
		    		//currently updating
		    		Toast.makeText(getActivity(), R.string.updating_museum, Toast.LENGTH_LONG).show();
		    		
		    	}
		    	
			}
			else
			{
				
				//append to download_todo file
				Poi downloadMuseum = new Poi(museum.getId(), "museum", museum.getName(), museum.getImageUrl(), -1);
				AppUtils.appendDownloadTodo(getActivity(), downloadMuseum);
				
				// In the queued case, update changes only the wording of the Wi-Fi-only toast;
				// otherwise both cases show the same message.
				if(AppUtils.isWifiOnlyDownload(getActivity()))
				{
					
					if(update)
					{
						
						Toast.makeText(getActivity(), R.string.will_update_wifi, Toast.LENGTH_LONG).show();
						
					}
					else
					{
						
						Toast.makeText(getActivity(), R.string.will_download_wifi, Toast.LENGTH_LONG).show();
						
					}
					
				}
				else
				{
					
					Toast.makeText(getActivity(), R.string.will_download, Toast.LENGTH_LONG).show();
					
				}
				
			}
		
		}
		else
		{
			
			//query permission
			DisplayUtils.requestFragmentPermissions(this, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
					255);
	    			
		}
		
	}
	
	/**
	 * Reads "result" and "error" from the broadcast and turns them into either an applied vote or
	 * an error dialog. On success, the vote in "rating" is merged into the local average, the
	 * rating dialog closes and a thanks toast appears. On failure, an error dialog is shown. Every
	 * path closes the progress dialog when it is showing.
	 */
	public void onVoteReceived(Intent intent)
	{
	
		Bundle extras = intent.getExtras();
		
		if(extras != null)
		{
			
			int resultCode = extras.getInt("result");
			String feedback = extras.getString("error");
			
			// A null return from DialogHelper is treated as success; any dialog it returns is
			// shown in the else branch.
			Dialog dialog = DialogHelper.showErrorDialog(getActivity(), resultCode, feedback);
			
			if(dialog == null)
			{
				
				if(intent.getAction().equals("com.soltelio.artplacemuseum.ACTION_VOTE"))
				{
					
					// A museum vote of -1 marks that this user has not rated the museum yet, which
					// selects the first branch below.
					float vote = intent.getFloatExtra("rating", 0);
			
					//museum previously unrated
					if(museum.getVote() == -1)
					{
						
						//add first rating
						double ratio = ((museum.getRating() * museum.getVoteCount()) + vote) / (museum.getVoteCount() + 1);
						// A first vote raises the count: a rating of 4.0 over 3 votes plus a 5
						// gives (12 + 5) / 4 = 4.25 with 4 votes.
						museum.setVoteCount(museum.getVoteCount() + 1);
						museum.setRating(ratio);
						museum.setVote(vote);
						
					}
					else
					{
						
						//calculate ratio prev rating + new rating
						double ratio = ((museum.getRating() * museum.getVoteCount()) + vote - museum.getVote()) / museum.getVoteCount();
						// Changing an earlier vote keeps the count and swaps the old vote for the
						// new one in the sum: 4.25 over 4 votes, with an old vote of 5 and a new
						// one of 3, gives (17 + 3 - 5) / 4 = 3.75.
						museum.setRating(ratio);
						
						//replace prev rating
						museum.setVote(vote);
						
					}
					
					// The summary and the user's own bar are refreshed from the updated museum.
					// For a logged-in user, the bar listener ignores changes not made by the user,
					// so this setRating opens no new rating dialog.
					updateVotes();
					ratingBarVote.setRating(vote);
				
					//dialog
					if(this.dialog != null)
					{
		
						// this.dialog is the field holding the rating dialog, not the error dialog
						// local declared above.
						if(this.dialog.isShowing())
						{
		
							this.dialog.dismiss();
		
						}
		
					}
		
					if(progressDialog != null)
					{
		
						if(progressDialog.isShowing())
						{
		
							progressDialog.dismiss();
		
						}
		
					}
		
					//toast 'thank you'
					Toast.makeText(getActivity(), R.string.thanks_for_voting, Toast.LENGTH_LONG).show();
			
				}
			
			}
			else
			{
				
				if(progressDialog != null)
				{
	
					if(progressDialog.isShowing())
					{
	
						progressDialog.dismiss();
	
					}
	
				}
				
				dialog.show();
				
			}
			
			
		}
		else
		{
			
			// A broadcast without extras is treated as a generic failure.
			if(progressDialog != null)
			{
	
				if(progressDialog.isShowing())
				{
	
					progressDialog.dismiss();
	
				}
	
			}
			
			//show error dialog
			Dialog errorDialog = DialogHelper.showGenericErrorDialog(getActivity());
			errorDialog.show();
			
		}
		
	}
	
	/**
	 * Adds one square tile, a third of the screen width per side, for each extra whose
	 * getShowInApp() is not 0; tapping a tile opens Act_artwork with that picture. The artworks
	 * card is hidden when the list is null, empty, or has no item marked for the app.
	 */
	public void loadArtworks()
	{
		
		// Stays true until the first tile is added, which also covers a list in which every item
		// is filtered out.
		boolean empty = true;
		
		if(museum.getExtras() != null)
		{
			
			if(museum.getExtras().size() != 0)
			{
				
				int offset = getResources().getDimensionPixelOffset(R.dimen.padding_medium);
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DisplayUtils.getScreenWidth(getActivity()) / 3, DisplayUtils.getScreenWidth(getActivity()) / 3);
				params.setMargins(offset, offset, offset, offset);
				
				LayoutInflater inflater = getActivity().getLayoutInflater();
				
				for(int i= 0; i < museum.getExtras().size(); i++)
				{
					
					if(museum.getExtras().get(i).getShowInApp() != 0)
					{
						
						final Museum picture = museum.getExtras().get(i);
						
						View view = inflater.inflate(R.layout.item_home_artwork, null);
						
						TextView txtName = (TextView) view.findViewById(R.id.item_home_artwork_txt_name);
						ImageView img = (ImageView) view.findViewById(R.id.item_home_artwork_img);
						
						view.setLayoutParams(params);
						
						((MuseumSingleton) getActivity().getApplication()).loadImageGlideScaled(getActivity(), picture.getImageUrl(), img, 0.6f);
						txtName.setText(picture.getTitle());
						// setSelected(true) is what starts scrolling for a TextView that uses
						// marquee ellipsizing, so long titles can scroll inside the tile.
						txtName.setSelected(true);
						
						view.setOnClickListener(new OnClickListener() 
						{
							
							@Override
							public void onClick(View v) 
							{
								
								Intent myIntent = new Intent(getActivity(), Act_artwork.class);
								myIntent.putExtra("picture", picture);
								myIntent.putExtra("museum_name", museum.getName());
								startActivity(myIntent);
								
							}
						});
						
						layoutArtworks.addView(view);
						
						empty = false;
						
					}
					
				}
				
			}
			else
			{
				
				cardArtworks.setVisibility(View.GONE);
				
			}
			
		}
		else
		{
			
			cardArtworks.setVisibility(View.GONE);
			
		}
		
		if(empty)
		{
			
			cardArtworks.setVisibility(View.GONE);
			
		}
		
	}
	
	/**
	 * Rebuilds the description list from scratch with one title and content row per entry. Content
	 * is rendered from HTML and left blank when null. populateViews calls this only after checking
	 * the first entry.
	 */
	public void loadDescriptions()
	{
		
		LayoutInflater inflater = getLayoutInflater(null);
		
		// Clearing first means a second call replaces the rows rather than duplicating them.
		layoutDescriptions.removeAllViews();
		
		for(int i= 0; i < museum.getDescriptions().size(); i++)
		{
			
			Link link = museum.getDescriptions().get(i);
			View view = inflater.inflate(R.layout.item_description, null);
			
			TextView txtTitle = (TextView) view.findViewById(R.id.description_txt_title);
			TextView txtContent = (TextView) view.findViewById(R.id.description_txt_content);
			
			txtTitle.setText(link.getTitle());
			
			if(link.getContent() != null)
			{
				
				txtContent.setText(Html.fromHtml(link.getContent()));
				
			}
			
			layoutDescriptions.addView(view);
			
		}
		
	}
	
	/**
	 * Shows only the first news entry in the card, with its image a third of the screen width wide
	 * and a quarter high (360 by 270 px on a 1080 px screen). A null or empty list hides the card.
	 */
	public void loadNews()
	{
		
		if(museum.getEntries() != null)
		{
			
			if(museum.getEntries().size() != 0)
			{
				
				int offset = getResources().getDimensionPixelOffset(R.dimen.padding_medium);
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DisplayUtils.getScreenWidth(getActivity()) / 3, DisplayUtils.getScreenWidth(getActivity())/4);
				params.setMargins(offset, 0, 0, 0);
				
				imgCurNews.setLayoutParams(params);
				
				Diary curNews = museum.getEntries().get(0);
				
				txtCurNewsTitle.setText(curNews.getTitle());
				txtCurNewsDesc.setText(curNews.getContent());
				txtCurNewsDate.setText(curNews.getDate());
				
				((MuseumSingleton) getActivity().getApplication()).loadImageGlideScaled(getActivity(), curNews.getImage(), imgCurNews, 0.6f);
				
			}
			else
			{
				
				cardNews.setVisibility(View.GONE);
				
			}
			
		}
		else
		{
			
			cardNews.setVisibility(View.GONE);
			
		}
		
	}
	
	/**
	 * Adds one tile per nearby item with its image, name and distance, the image area being a
	 * square a third of the screen width per side. Tapping opens Act_museum for type "museum" and
	 * Act_museum_lite for "museum_lite"; other types do nothing. A null or empty list hides the
	 * card.
	 */
	public void loadNearPlaces()
	{
		
		if(museum.getNearItems() != null)
		{
			
			if(museum.getNearItems().size() != 0)
			{
				
				int offset = getResources().getDimensionPixelOffset(R.dimen.padding_medium);
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DisplayUtils.getScreenWidth(getActivity()) / 3, DisplayUtils.getScreenWidth(getActivity()) / 3);
				
				LayoutInflater inflater = getActivity().getLayoutInflater();
				
				for(int i= 0; i < museum.getNearItems().size(); i++)
				{
					
					final Poi poi = museum.getNearItems().get(i);
					View view = inflater.inflate(R.layout.item_near, null);
					
					RelativeLayout layoutImage = (RelativeLayout) view.findViewById(R.id.item_near_layout_image);
					
					TextView txtName = (TextView) view.findViewById(R.id.item_near_txt_name);
					TextView txtDist = (TextView) view.findViewById(R.id.item_near_txt_distance);
					ImageView img = (ImageView) view.findViewById(R.id.item_near_img);
					
					LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params2.setMargins(offset, offset, offset, offset);
					
					view.setLayoutParams(params2);
					layoutImage.setLayoutParams(params);
					
					((MuseumSingleton) getActivity().getApplication()).loadImageGlideScaled(getActivity(), poi.getImageUrl(), img, 0.6f);
					txtName.setText(poi.getTitle());
					txtName.setSelected(true);
					
					StringBuilder sb = new StringBuilder();
					
					// Distances above 1000 are shown in kilometres with one decimal, so 2500
					// becomes "2.5km", while exactly 1000 stays "1000m". A value of -1 hides the
					// label, and other values are rounded to whole metres, so 350.4 becomes
					// "350m". Formatting follows the default locale, so the decimal separator can
					// vary.
					if(poi.getDistance() > 1000)
					{
						
						txtDist.setVisibility(View.VISIBLE);
						sb.append(String.format("%.1f", (float)(poi.getDistance() / 1000)));
						sb.append("km");
						
					}
					else
					{
						
						if(poi.getDistance() == -1)
						{
							
							txtDist.setVisibility(View.GONE);
							
						}
						else
						{
							
							txtDist.setVisibility(View.VISIBLE);
							sb.append(String.format("%.0f", poi.getDistance()));
							sb.append("m");
							
						}
												
					}
					
					txtDist.setText(sb);
					
					view.setOnClickListener(new OnClickListener() 
					{
						
						@Override
						public void onClick(View v) 
						{
							
							if(poi.getType().equals("museum"))
							{
								
								Intent myIntent = new Intent(getActivity(), Act_museum.class);
								myIntent.putExtra("museum_id", poi.getId());
								startActivity(myIntent);
								
							}
							else if(poi.getType().equals("museum_lite"))
							{
								
								Intent myIntent = new Intent(getActivity(), Act_museum_lite.class);
								myIntent.putExtra("museum_id", poi.getId());
								myIntent.putExtra("museum_name", poi.getTitle());
								startActivity(myIntent);
								
							}
							
						}
					});
					
					layoutNear.addView(view);
					
				}
				
			}
			else
			{
				
				cardNear.setVisibility(View.GONE);
				
			}
			
		}
		else
		{
			
			cardNear.setVisibility(View.GONE);
			
		}
		
	}
	
	public void onDataChanged() 
	{
		
		
		
	}
	
	/**
	 * Fills the screen from the museum once the map is ready: header, name, category, description
	 * card, action icons, vote row, map marker, address and download state, then the artworks,
	 * news, votes and nearby sections. It dereferences googleMap and museum.getRegion(), so it
	 * must run from onMapReady or later. It ends by hiding the host's progress and revealing the
	 * root layout.
	 */
	public void populateViews()
	{
		
		// The header area and the spacer in the scroll content share the same size, so the content
		// starts right under the image and a tap on the image area lands on imgSpace, which opens
		// the zoomable image.
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(DisplayUtils.getScreenWidth(getActivity()), headerHeight);
		imgLayout.setLayoutParams(params1);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DisplayUtils.getScreenWidth(getActivity()), headerHeight);
		imgSpace.setLayoutParams(params);
		
		((MuseumSingleton) getActivity().getApplication()).loadImageNoCache(getActivity(), museum.getImageUrl(), img);
		txtName.setText(museum.getName());
		txtTitle.setText(museum.getLabel());
		
		if(museum.getCategory() != null)
		{
			
			txtCategory.setText(museum.getCategory().getTitle());
			
		}
		
		//check if descriptions is empty
		if(museum.getDescriptions() != null)
		{
			
			// Only the first description entry decides whether the card is shown. A null content or
			// title counts as empty.
			if(museum.getDescriptions().size() != 0 && !TextUtils.isEmpty(museum.getDescriptions().get(0).getContent()) && !TextUtils.isEmpty(museum.getDescriptions().get(0).getTitle()))
			{
				
				// Only the first entry was checked above, so later entries may still render with a
				// blank title or content.
				loadDescriptions();
				
			}
			else
			{
			
				cardDescriptions.setVisibility(View.GONE);
				
			}
		
		}
		else
		{
			
			cardDescriptions.setVisibility(View.GONE);
			
		}
		
		//give time to textview to init width
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() 
		{
			
			@Override
			public void run() 
			{
				
				txtName.setSelected(true);
				
			}
		}, 500);
		
		// The call icon is wired only when the region has at least one phone, which the dial
		// handler in onClick relies on.
		if(museum.getRegion().getPhones() == null)
		{
			
			imgCall.setVisibility(View.GONE);
			
		}
		else if(museum.getRegion().getPhones().size() == 0)
		{
			
			imgCall.setVisibility(View.GONE);
			
		}
		else
		{
			
			imgCall.setOnClickListener(this);
			
		}
		
		if(museum.getLinks() == null || museum.getLinks().size() == 0)
		{
			
			imgSocials.setVisibility(View.GONE);
			
		}
		else
		{
			
			imgSocials.setOnClickListener(this);
			
		}
		
		// Only null hides the website icon; any other string, including "", is passed on to
		// Act_webview.
		if(museum.getWebsite() == null)
		{
			
			imgWebsite.setVisibility(View.GONE);
			
		}
		
		// Logged-in users see their avatar, their name and their previous vote, if any; guests get
		// an empty bar with the prompt text instead.
		if(DisplayUtils.hasAccessToken(getActivity()))
		{
			
			txtRateText.setVisibility(View.GONE);
			layoutRateUser.setVisibility(View.VISIBLE);
			
			if(museumUser != null){
			
				txtRateUserName.setText(museumUser.getName());
				Picasso.get().load(museumUser.getImageUrl()).transform(new CircleTransform()).into(imgRateUser);
				
			}
			
			if(museum.getVote() != -1)
			{
				
				ratingBarVote.setRating((float) museum.getVote());
				
			}
			
		}
		else
		{
			
			ratingBarVote.setRating(0);
			
			txtRateText.setVisibility(View.VISIBLE);
			layoutRateUser.setVisibility(View.GONE);
			
		}
		
		// Guests who touch the bar get the login dialog. For logged-in users, only changes made by
		// the user open the rating dialog, with 0 lifted to 0.5, so calls to setRating from code
		// do not.
		ratingBarVote.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() 
		{
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,	boolean fromUser) 
			{
				
				if(!DisplayUtils.hasAccessToken(getActivity()))
				{
					
					AppUtils.showLoginRequiredDialog(getActivity(), false);
					
				}
				else
				{
					
					if(fromUser)
					{
						
						if(rating == 0)
						{
							
							ratingBar.setRating(0.5f);
							rating = 0.5f;
							
						}
						
						showRatingDialog(rating);
						
					}
					
				}
				
			}
		});
	
	//map initilizzation 
	googleMap.getUiSettings().setZoomControlsEnabled(false);
	
	// Zoom buttons are turned off first; then the map gets one museum marker and is centred on the
	// museum's coordinates without changing the zoom level.
	LatLng latLng = new LatLng(museum.getRegion().getLatitude(), museum.getRegion().getLongitude());
	googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_museum)).position(latLng));
	googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
	
	//address
	if(museum.getRegion().getAddress() != null)
	{
		
		// A null or empty address falls back to the "click to navigate" text; the address row
		// opens directions either way.
		if(museum.getRegion().getAddress().length() != 0)
		{
			
			txtAddress.setText(museum.getRegion().getAddress());
			
		}
		else
		{
			
			txtAddress.setText(R.string.click_to_navigate);
			
		}
		
	}
	else
	{
		
		txtAddress.setText(R.string.click_to_navigate);
		
	}
	
	//check if already downloaded
		//check version -> should update
		if(AppUtils.isMuseumDownloaded(getActivity(), museum.getId()))
		{
			
			// A downloaded museum either starts its update through updateIfOutdated or shows the
			// completed icon with no click action.
			if(!updateIfOutdated())
			{
				
				imgDownload.setImageResource(R.drawable.icon_museum_download_completed);
				imgDownload.setOnClickListener(null);
				
			}
			
		}
		else
		{
			
			//hide download button and set progressbar
			if(museumActivity != null)
			{
				
				// For a museum that is not downloaded, the icon is replaced by the progress wheel
				// when museumActivity.isReady() returns true; the icon still gets the click
				// listener below.
				if(museumActivity.isReady())
				{
					
					imgDownload.setVisibility(View.GONE);
					progressDownload.setVisibility(View.VISIBLE);
					
				}
				
			}
			
			imgDownload.setOnClickListener(this);
			
		}
		
		loadArtworks();
		loadNews();
		updateVotes();
		loadNearPlaces();
		
		onDataChanged();
		
		// The host's loading indicator is hidden and the root layout revealed only after every
		// section has been filled.
		museumActivity.hideProgress();
		rootLayout.setVisibility(View.VISIBLE);
		
	}
	
	/**
	 * Shows the average and the count from the museum. A rating of 4.25 over 4 votes gives stars
	 * at 4.25, "4.3" as text in the default locale, and "(4)".
	 */
	public void updateVotes()
	{
		
		// No votes hides the stars and the average.
		if(museum.getVoteCount() == 0)
		{
			
			//NO VOTES
			ratingBarVotes.setVisibility(View.GONE);
			txtAvgVote.setVisibility(View.GONE);
			txtVoteCount.setText(R.string.no_votes);
			
		}
		else
		{
			
			ratingBarVotes.setVisibility(View.VISIBLE);
			txtAvgVote.setVisibility(View.VISIBLE);
			
			ratingBarVotes.setRating((float) museum.getRating());
			txtAvgVote.setText(String.format("%.1f", museum.getRating()));
			txtVoteCount.setText("(" + museum.getVoteCount() + ")");
			
		}
		
	}

	/**
	 * The MapView's destroy call is forwarded before the fragment itself is torn down.
	 */
	@Override
	public void onDestroy() 
	{
		
		mapView.onDestroy();
		
		super.onDestroy();
		
	}

	@Override
	public void onStart() 
	{
		
		super.onStart();
		
	}

	@Override
	public void onStop() 
	{
		
		super.onStop();
		
	}

	/**
	 * Forwarding low memory lets the MapView release its cached resources.
	 */
	@Override
	public void onLowMemory() 
	{
		
		mapView.onLowMemory();
		
		super.onLowMemory();
		
	}

	/**
	 * Keeps the map and sets its tap handler, then runs populateViews, which needs the map; that
	 * step is skipped when no museum argument was given.
	 */
	@Override
	public void onMapReady(GoogleMap map) 
	{
		
		googleMap = map;
		googleMap.setOnMapClickListener(new OnMapClickListener() 
		{
			
			@Override
			public void onMapClick(LatLng latLng) 
			{
				
				Intent myIntent = new Intent(getActivity(), Act_map.class);
				myIntent.putExtra("museum_id", museum.getId());
				myIntent.putExtra("museum_name", museum.getName());
				myIntent.putExtra("museum_address", museum.getRegion().getAddress());
				myIntent.putExtra("lat", museum.getRegion().getLatitude());
				myIntent.putExtra("lng", museum.getRegion().getLongitude());
				myIntent.putExtra("type", "museum");
				// A museum without a category sends null for the category image.
				myIntent.putExtra("museum_category_img", museum.getCategory() != null ? museum.getCategory().getImage() : null);
				
				startActivity(myIntent);
				
			}
		});
		
		if(museum != null)
		{
			
			//populate views from museum object
			populateViews();
			
		}
		
	}
	
}
