package com.sollario.infinity.components;

/**
 * General constants
 * 
 */
public class Consts 
{
	/**
	 * Flag for debugging
	 */
	public static final boolean isDebug=com.sollario.infinity.cityam.BuildConfig.DEBUG;
	
	// File names for shared preferences
	/**
	 * Shared preference file for general settings
	 */
	public static final String FILE_SETTINGS = "appSettings";
	/**
	 * Shared preference file for view data capture shown flag
	 */
	public static final String FILE_SHOWN_VIEWS = "shownViews";
	
	/**
	 * Shared preference key for data capture already shown flag
	 */
	public static final String DATA_CAPTURE_SHOWN = "showDataCapture";
	/**
	 * Shared preference key for the logged in flag
	 */
	public static final String LOGGED_IN = "loggedIn";
	/**
	 * Shared preference key for login username
	 */
	public static final String LOGIN_USERNAME = "loginUsername";
	/**
	 * Shared preference key for login password
	 */
	public static final String LOGIN_PASSWORD = "loginPassword";
	/**
	 * Runtime variable for showing pdf media as a static preview image
	 */
	public static final String PDF_PREVIEW="preview";
	/**
	 * Runtime variable for if a media presnetation is showing in fullscreen
	 */
	public static final String PRESENTATION_FULLSCREEN = "fullScreen";
	/**
	 * Runtime variable for a media presentation is showing in a lightbox
	 */
	public static final String PRESENTATION_LIGHTBOX = "lightBox";
	
	/**
	 * Names of tracking services
	 * 
	 */
	public class Tracking
	{
		/**
		 * Name used to identify the Google Analytics tracking service.
		 */
		public static final String GOOGLE_ANALYTICS = "Google Analytics";
	}
	
	/**
	 * Arbitrary request codes for onActivityResult
	 * 
	 */
	public class Requests
	{
		//pLib
		/**
		 * Request code for returning to a Content Packet
		 */
		public static final int REQUEST_RETURNING_PACKET = 777;
		
		//SollaRioReader
		/**
		 * Request code for starting an InfinityScrollReader
		 */
		public static final int REQUEST_STARTING_ACTIVITY = 776;
		/**
		 * Request code for starting an InfinityPageReader
		 */
		public static final int REQUEST_PAGES_ACTIVITY = 779;
		/**
		 * Request code for returning from an InfinityScrollReader
		 */
		public static final int REQUEST_PAGES_RESULT = 780;
		/**
		 * Request code for starting an InfinitySearchReader
		 */
		public static final int REQUEST_SEARCH_ACTIVITY = 778;
		/**
		 * Request code for returning from an InfinitySearchReader
		 */
		public static final int REQUEST_SEARCH_RESULT = 781;
		
		//Sollario Infinity
		/**
		 * Request code for starting the splash screen activity
		 */
		public static final int REQUEST_SPLASHSCREEN = 782;
		/**
		 * Request code for starting a data capture overlay
		 */
		public static final int REQUEST_DATACAPTURE = 783;
		/**
		 * Request code for starting the app login activity
		 */
		public static final int REQUEST_STARTING_APPLOGIN = 784;
	}
	/**
	 * Arbitrary keys for passing data through intent bundles
	 * 
	 */
	public class Bundles
	{
		//Sollario Infinity
		/**
		 * Intent bundle key for itemData (a SimpleData implementation)
		 */
		public static final String BUNDLE_ITEMDATA = "itemDataBundle";
		/**
		 * Intent bundle key for the viewId being loaded as a String
		 */
		public static final String BUNDLE_VIEWID = "viewId";
		/**
		 * Intent bundle key for the viewId being downloaded as a String
		 */
		public static final String BUNDLE_DOWNLOAD_VIEWID = "viewIdDownload";
		/**
		 * Intent bundle key for the ReaderEvent to fire on opening a reader
		 */
		public static final String BUNDLE_READER = "readerBundle";
		/**
		 * Intent bundle key to turn on lightbox mode as a boolean
		 */
		public static final String BUNDLE_ISLIGHTBOX ="lightBox";
		/**
		 * Intent bundle key for a Bundle of ReaderEvents as an alternative to sending focusView, focusPage or focusState values
		 */
		public static final String BUNDLE_EVENTS = "eventsBundle";
		/**
		 * Intent bundle key for a CitiamPushNotification
		 */
		public static final String BUNDLE_PUSH = "pushNotification";
		
		/**
		 * Intent bundle key for a height
		 */
		public static final String HEIGHT = "height";
		/**
		 * Intent bundle key for a width
		 */
		public static final String WIDTH = "width";
	}
	/**
	 * General string keys for subscriptions data
	 * 
	 */
	public class Purchases
	{
		/**
		 * Subscriptions data key for the Android product id
		 */
		public static final String PRODUCT_ID = "productId_android";
		/**
		 * Subscriptions data key for the purchase type
		 */
		public static final String PURCHASES_TYPE = "purchaseType";
		/**
		 * Subscriptions data key for the alternative product id
		 */
		public static final String PRODUCT_ID_ALT = "productID";
		/**
		 * Subscriptions data key for the type id
		 */
		public static final String TYPE_ID = "typeID";
		
		/**
		 * Subscriptions data values for the purchase type
		 */
		public class PurchaseType
		{
			/**
			 * Subscriptions data string for single edition subscription
			 */
			public static final String TYPE_SINGLE_EDITION="2";
			/**
			 * Subscriptions data string for subscription subscription
			 */
			public static final String TYPE_SUBSCRIPTION="3";
		}
	}
	/**
	 * General string values for Advert data
	 * 
	 */
	public class Adverts
	{
		/**
		 * String value for dfp specific data
		 */
		public static final String ADVERT_DFP = "dfpAdvert";
		/**
		 * String value for non-dfp specific data
		 */
		public static final String ADVERT_IMAGE = "imageAdvert";
		/**
		 * Keys for advert data
		 * 
		 */
		public class AdvertKeys
		{
			/**
			 * Advert data key for advert height
			 */
			public static final String KEYS_AD_HEIGHT = "adHeight";
			/**
			 * Advert data key for advert width
			 */
			public static final String KEYS_AD_WIDTH = "adWidth";
			/**
			 * Advert data key for advert type
			 */
			public static final String KEYS_AD_TYPE = "adType";
			/**
			 * Advert data key for advert network
			 */
			public static final String KEYS_AD_NETWORK = "adNetwork";
			/**
			 * Advert data key for advert unit
			 */
			public static final String KEYS_AD_UNIT = "adUnit";
			/**
			 * Advert data key for advert image url
			 */
			public static final String KEYS_AD_IMGURL = "adImageUrl";
		}
	}
	/**
	 * Placeholder tokens replaced in template text
	 * 
	 */
	public class Placeholders
	{
		/**
		 * Token in template text replaced with a download count.
		 */
		public static final String PLACEHOLDER_DOWNLOADS = "%DOWNLOADS%";
		/**
		 * Horizontal tokens refer to the current page and page count within a horizontal group.
		 */
		public static final String PLACEHOLDER_HORIZONTAL_PAGE = "%HPAGE%";
		public static final String PLACEHOLDER_HORIZONTAL_PAGECOUNT = "%HPCOUNT%";
		/**
		 * Tokens for the current page number and the total page count.
		 */
		public static final String PLACEHOLDER_PAGE = "%PAGE%";
		public static final String PLACEHOLDER_PAGECOUNT = "%PCOUNT%";
		/**
		 * Token replaced with the publication name.
		 */
		public static final String PLACEHOLDER_PUB_NAME = "%PUBLICATIONNAME%";
		/**
		 * Vertical tokens refer to the current page and page count within a vertical group.
		 */
		public static final String PLACEHOLDER_VERTICAL_PAGE = "%VPAGE%";
		public static final String PLACEHOLDER_VERTICAL_PAGECOUNT = "%VPCOUNT%";
	}
	/**
	 * Keys used in Content Packets
	 * 
	 */
	public class Keys
	{
		/**
		 * Key and alt key for the viewId on the template as a String (url for R8Launcher)
		 */
		public static final String KEYS_VIEWID="viewid";
		/**
		 * Key and alt key for the viewId on the template as a String (url for R8Launcher)
		 */
		public static final String KEYS_VIEWID_ALT = "url"; 
		/**
		 * Key for the height of the template as a float
		 */
		public static final String KEYS_HEIGHT ="height";
		/**
		 * Key for the width of the template as a float
		 */
		public static final String KEYS_WIDTH ="width";
		/**
		 * Key for the viewable area x position of the template as a float
		 */
		public static final String KEYS_XPOS ="x"; 
		/**
		 * Key for the viewable area y position of the template as a float
		 */
		public static final String KEYS_YPOS ="y";
		/**
		 * Key for the background colour of the template in an rgb or rgba string
		 */
		public static final String KEYS_BACKGCOLOR ="backgroundColor"; 
		/**
		 * Key for the justification of text view content as an int
		 */
		public static final String KEYS_JUSTIFICATION ="justification";
		/**
		 * Key for the exact text content of text view, button, text field views
		 */
		public static final String KEYS_TEXT ="text";
		/**
		 * Key for place holder text of a text field view. Placeholder text has a more transient nature than general text
		 * and will be preserved on configurational changes such as screen rotation.
		 */
		public static final String KEYS_PLACEHOLDER_TEXT = "placeHolder";
		/**
		 * Key for text colour on a text view
		 */
		public static final String KEYS_TEXTCOLOR ="textColor";
		/**
		 * Key for text size on a text view
		 */
		public static final String KEYS_TEXTSIZE ="textSize"; 
		/**
		 * Key for the font on a text view, button or textfield view
		 */
		public static final String KEYS_FONTNAME ="font";
		/**
		 * Key for a url source for the font
		 */
		public static final String KEYS_FONTURL = "fontURL";

		/**
		 * Keys for HTML text content and the base url used to resolve its relative links.
		 */
		public static final String KEYS_HTML_TEXT = "htmlText";
        public static final String KEYS_HTML_BASEURL = "htmlBaseUrl";

		/**
		 * Key for the scroll direction of a CollectionView as a bool
		 */
		public static final String KEYS_SCROLLHORI = "scrollHorizontally";
		/**
		 * Key for the line spacing of a CollectionView as a float
		 */
		public static final String KEYS_LINESPACING = "minimumInteritemSpacing";
		/**
		 * Key for the inter item spacing of a CollectionView as a float
		 */
		public static final String KEYS_INTERITEMSPACING = "minimumLineSpacing";
		
		/**
		 * Key for the foreground colour for a View or Shape in an rgb or rgba format
		 */
		public static final String KEYS_FOREGCOLOR = "foregroundColor";
		/**
		 * Key for the opacity of a View or Shape
		 */
		public static final String KEYS_OPACITY = "opacity";
		/**
		 * Key for the average opcity of a Video View in one value
		 */
		public static final String KEYS_OBJECTOPACITY = "objectOpacity";
		/**
		 * Key for the foreground opacity of a Video View, in addition to in an rgba foreground colour string
		 */
		public static final String KEYS_FOREGOPACITY = "foregroundOpacity";
		/**
		 * Key for the alpha of a View
		 */
		public static final String KEYS_ALPHA = "alpha";
		
		/**
		 * Key for the corner radius of a Shape View as a float
		 */
		public static final String KEYS_CORNRADIUS = "cornerRadius";
		/**
		 * Key for the inner colour of a Circe Shape View in an rgb or rgba format
		 */
		public static final String KEYS_INNERCOLOUR = "innerColor";
		
		/**
		 * Key for keeping the aspect ratio of a view
		 */
		public static final String KEYS_KEEPARATIO = "keepAspectRatio";
		/**
		 * Key for a scale mode for Image Views that can be "aspect fill", "aspect fit" or "scale fit"
		 */
		public static final String KEYS_SCALEMODE ="scaleMode";
		
		/**
		 * Key for the target attribute on a link. Can dis(en)able link handler
		 */
		public static final String KEYS_TARGET ="target";
		
		/**
		 * Keys for managing text field types and captures
		 */
		public static final String KEYS_DATACAPTURE_TYPE = "dataCaptureType";
		/**
		 * Key for boolean indicating if the field is required for the Data Capture
		 */
		public static final String KEYS_DATACAPTURE_OPTIONAL = "dataCaptureOptional"; 
		/**
		 * Key for the name of a Data Capture Field
		 */
		public static final String KEYS_DATACAPTURE_FIELD = "dataCaptureField";
		/**
		 * Key for what to display if a Data Capture already has a value
		 */
		public static final String KEYS_DATACAPTURE_TEXT = "dataCaptureText"; 
		/**
		 * Key for text field types. These determine DataCapture behaviour and are mostly unrelated to text field types in InDesign
		 * stand-alone text field is equivalent to a paragraph stylesheet, url text field is equivalent to a character stylesheet,
		 * and the other text field types are equivalent to multi-state buttons.
		 */
		public static final String KEYS_TEXT_FIELDTYPE = "textFieldType";
		
		/**
		 * Key for timer templates
		 */
		public static final String KEYS_TIMER_INTERVAL="interval";
		/**
		 * Key for whether a timer template fires repeatedly.
		 */
		public static final String KEYS_TIMER_REPEATING="timerRepeats";
		
		/**
		 * Key for content that is shown only once.
		 */
		public static final String KEYS_SHOW_ONCE = "showOnce";
		/**
		 * Key for page number parameter for URL targets
		 */
		public static final String KEYS_PAGENUM ="page";
		/**
		 * Key for page group parameter for URL targets
		 */
		public static final String KEYS_PAGEGROUP_NUM ="pageGroup";
		
		/**
		 * Key for truncating a DataCapture field
		 */
		public static final String KEYS_IGNORE_TRUNCATION ="truncate"; 
		/**
		 * Key for download keys in downloadable content
		 */
		public static final String KEYS_DOWNLOAD_IDENTIFIER ="downloadIdentifier"; 

		/**
		 * Keys for values of events in Events
		 * 
		 */
		public class ValueChangeKeys
		{
			/**
			 * Key for the page number carried by a value change event.
			 */
			public static final String VALUE_PAGE_NUMBER = "pageNumber";
		}
		
		/**
		 * Keys for values of events in Reader
		 * 
		 */
		public class ReaderBundleKeys
		{			
			/**
			 * Keys for edition and publication details and page position passed in a reader
			 * bundle.
			 */
			public static final String READER_BUNDLE_EGUID = "eGuid";
			public static final String READER_BUNDLE_EDATE = "editionDate";
			public static final String READER_BUNDLE_ENAME = "editionName";
			public static final String READER_BUNDLE_PUBNAME = "pubName";
			public static final String READER_BUNDLE_PUBGUID = "pubGuid";
			public static final String READER_BUNDLE_PAGENUM = "pageNumber";
			public static final String READER_BUNDLE_PAGECOUNT = "pageCount";
		}
	}
	
	/**
	 * Values for setting the scale type of Image Views
	 * 
	 */
	public class Images
	{
		/**
		 * "aspect fill" value for scaleMode on Image Views to maintain aspect ratio and fill the viewable area
		 */
		public static final String IMAGE_SCALETYPE_ASPECTFILL= "aspect fill";
		/**
		 * "aspect fit" value for scaleMode on Image Views to maintain aspect ratio and fit inside the viewable area
		 */
		public static final String IMAGE_SCALETYPE_ASPECTFIT= "aspect fit";
		/**
		 * "scale fit" value for scaleMode on Image Views to stretch to fill the viewable area
		 */
		public static final String IMAGE_SCALETYPE_SCALEFIT= "scale fit";
	}
	
	/**
	 * Non forward facing enum to determine device orientation
	 *
	 */
	public enum ORIENTATION_VISIBILITY
	{
		/**
		 * Values for which device orientations a view is visible in.
		 */
		PORTRAIT,
		LANDSCAPE,
		BOTH
	}
	
	/**
	 * Names for XML ViewTypes
	 */
	public class Types
	{
		/**
		 * PSLViewController type render as a FrameLayout
		 */
		public static final String TYPE_VIEWCONTROLLER = "PSLViewController";
		/**
		 * PSLTableView type render as a FrameLayout
		 */
		public static final String TYPE_TABLEVIEW="PSLTableView";
		/**
		 * PSLScrollView type render as a FrameLayout
		 */
		public static final String TYPE_SCROLLVIEW="PSLScrollView";
		/**
		 * PSLScrollViewCell type on render as a FrameLayout
		 */
		public static final String TYPE_SCROLLVIEW_CELL="PSLScrollViewCell";
		/**
		 * PSLScrollViewHorizontal type render as a FrameLayout
		 */
		public static final String TYPE_SCROLLVIEW_HORIZONTAL="PSLScrollViewHorizontal";
		/**
		 * PSLTabBarController type render as a RelativeLayout
		 */
		public static final String TYPE_TABBAR="PSLTabBarController";
		/**
		 * PSLReaderViewController type render as a FrameLayout
		 */
		public static final String TYPE_READER="PSLReaderViewController";
		/**
		 * PSLLabel type render as a TextView
		 */
		public static final String TYPE_TEXTVIEW="PSLLabel";
		/**
		 * PSLButton type render as a RelativeLayout and inner ImageView(s) and/or TextView(s)
		 */
		public static final String TYPE_BUTTON="PSLButton";
		/**
		 * PSLProgressView type render as an inner ProgressView
		 */
		public static final String TYPE_PROGRESSBAR="PSLProgressView";
		/**
		 * PSLPuzzleView type render as a FrameLayout and a PuzzleView
		 */
		public static final String TYPE_PUZZLEVIEW="PSLPuzzleView";
		/**
		 * PSLImageView type render as a ImageView
		 */
		public static final String TYPE_IMAGEVIEW="PSLImageView";
		/**
		 * PSLVideoPlayerView type render as a FrameLayout and a VideoViewContainer
		 */
		public static final String TYPE_VIDEO="PSLVideoPlayerView";
		/**
		 * PSLAdvertView type render as a FrameLayout and an advert View
		 */
		public static final String TYPE_ADVERT="PSLAdvertView";
		/**
		 * PSLCollectionView type render as a RecyclerView and Layout Manager
		 */
		public static final String TYPE_COLLECTIONVIEW="PSLCollectionView";
		/**
		 * PSLCollectionCell type on render as a FrameLayout
		 */
		public static final String TYPE_COLLECTIONVIEW_CELL="PSLCollectionCell";
		/**
		 * PSLVerticalKeyline type on render as a View with a 4dp width and the full height of the template
		 */
		public static final String TYPE_KEYLINE_VERTICAL="PSLVerticalKeyline";
		/**
		 * PSLHorizontalKeyline type on render as a View with a 4dp height and the full width of the template, overlapping vertical keylines
		 */
		public static final String TYPE_KEYLINE_HORIZONTAL="PSLHorizontalKeyline";
		/**
		 * PSLMiniFlip type render as a Minimum of Two one Third Width and Height Views Contained within a GridLayout with a Grid Animator 
		 */
		public static final String TYPE_MINIFLIP="PSLMiniFlip";
		/**
		 * PSLDropDown type render as a Dialog Fragment launched by a Button
		 */
		public static final String TYPE_DROP_LIST="PSLDropDown";
		/**
		 * PSLShape type render as a View and an inner child View
		 */
		public static final String TYPE_SHAPE="PSLShape";
		/**
		 * PSLCircle type render as a View and an overlying View
		 */
		public static final String TYPE_CIRCLE="PSLCircle";
		/**
		 * PSLTextField type render as a Parent ViewGroup (RelativeLayout), an editable TextView and a DialogFragment view for managing
		 * variants of the Text Stylesheet such as. URLs
		 */
		public static final String TYPE_TEXTFIELD="PSLTextField";
		/**
		 * PSLWebView type render as a WebView
		 */
		public static final String TYPE_WEB_VIEW = "PSLWebView";
	}
	/**
	 * String values for named states in InDesign
	 */
	public class States
	{
		/**
		 * Value for default states
		 */
		public static final String STATE_DEFAULT = "default";
		/**
		 * Value for downloading state
		 */
		public static final String STATE_DOWNLOADING = "downloading";
		/**
		 * Value for downloaded state
		 */
		public static final String STATE_DOWNLOADED = "downloaded";
		/**
		 * Value for selected state (selected page in a horizontal or vertical group)
		 */
		public static final String STATE_SELECTED = "selected";
		/**
		 * Value for logged in state
		 */
		public static final String STATE_LOGGEDIN = "loggedin";

		/**
		 * Value for free state
		 */
		public static final String STATE_FREE = "free";
		/**
		 * Value for purchase state
		 */
		public static final String STATE_PURCHASE = "purchase";
		/**
		 * Value for purchasing state
		 */
		public static final String STATE_PURCHASING = "purchasing";
		/**
		 * Value for purchased state
		 */
		public static final String STATE_PURCHASED = "purchased";
	}
	/**
	 * Values for registered events for template actions
	 * 
	 */
	public class Events
	{
		
		/**
		 * Values for registered template triggers
		 * 
		 */
		public class Triggers
		{
			/**
			 * Trigger names must match the template data exactly, including case and spacing;
			 * several differ in style, such as the capitalised download and page triggers.
			 */
			public static final String TRIGGER_VIEW_WILL_APPEAR = "viewWillAppear";
			public static final String TRIGGER_VIEW_DID_LOAD = "viewDidLoad";
			public static final String TRIGGER_ON_VALUE_CHANGE = "onValueChange";
			public static final String TRIGGER_ON_TIMER_FIRED = "onTimerFired";
			public static final String TRIGGER_ON_DOUBLE_TAP = "onDoubleTap";
			public static final String TRIGGER_ON_LONG_PRESS = "onLongPress";
			public static final String TRIGGER_ON_TOUCH = "onTouch";
			public static final String TRIGGER_ON_ROTATE = "onRotate";
			public static final String TRIGGER_ON_SWIPE = "onSwipe";
			public static final String TRIGGER_ON_SWIPE_LEFT = "onSwipeLeft";
			public static final String TRIGGER_ON_SWIPE_RIGHT = "onSwipeRight";
			public static final String TRIGGER_ON_SWIPE_UP = "onSwipeUp";
			public static final String TRIGGER_ON_SWIPE_DOWN = "onSwipeDown";
			public static final String TRIGGER_PROGRESS_UPDATE = "progressUpdate";
			public static final String TRIGGER_DID_ENTER_BACKGROUND = "didEnterBackground";
			public static final String TRIGGER_DID_ENTER_FOREGROUND = "didEnterForeground";
			
			/**
			 * Fires when a download completes.
			 */
			public static final String TRIGGER_DOWNLOAD_COMPLETE = "DownloadComplete";

			/**
			 * Fires when a page has loaded.
			 */
			public static final String TRIGGER_PAGELOADED = "PageLoaded";
			
			/**
			 * Fires when a push notification is opened.
			 */
			public static final String TRIGGER_PUSH_OPENED = "pushOpened";
			
			/**
			 * The misspelled values are what the template data uses, so correcting the spelling
			 * would stop these triggers matching.
			 */
			public static final String TRIGGER_LOGIN_SUCCESSFUL = "onLoginSucessful";
			public static final String TRIGGER_LOGIN_UNSUCCESSFUL = "onLoginUnSucessful";

			/**
			 * This value contains spaces and capitals and must be matched as written.
			 */
			public static final String TRIGGER_ON_PURCHASE_SUCCESS = "On Purchase Success";

			/**
			 * Fires when an action completes.
			 */
			public static final String TRIGGER_ON_COMPLETE = "onComplete";

		}
		
		/**
		 * Main event action values
		 * 
		 */
		public class EventAction
		{
			/**
			 * Action that sends a tracking event.
			 */
			public static final String ACTION_TRACK_EVENT = "trackEvent";
			
			/**
			 * Event action values for Text Views, Buttons and Text Field Views
			 * 
			 */
			public class TextActions
			{
				/**
				 * Actions that set the text or change the colour of a text view, button or text
				 * field.
				 */
				public static final String ACTION_SET_TEXT = "set text";
				
				public static final String ACTION_SET_COLOUR = "changeColor";
			}
			/**
			 * Event action values for Reader Controllers
			 * 
			 */
			public class ReaderActions
			{
				/**
				 * Action that shares the current page as a tweet.
				 */
				public static final String ACTION_TWEET ="tweet";
				
				/**
				 * Actions that turn dps mode on or off, or toggle it.
				 */
				public static final String ACTION_DPS_MODE_ON ="dps mode on";
				public static final String ACTION_DPS_MODE_OFF ="dps mode off";
				public static final String ACTION_TOGGLE_DPS_MODE ="toggle dps mode";
				
				/**
				 * Action that shows the reader tutorial.
				 */
				public static final String ACTION_SHOW_TUTORIAL = "showTutorial";
				
				/**
				 * Directional navigation actions within the reader.
				 */
				public static final String ACTION_UP="up";
				public static final String ACTION_DOWN="down";
				public static final String ACTION_LEFT="left";
				public static final String ACTION_RIGHT="right";
				
				/**
				 * Actions that open search or the reader menu, load a digital edition, or jump to
				 * a page.
				 */
				public static final String ACTION_SEARCH="search";
				public static final String ACTION_OPEN_READER_MENU="openReaderMenu";
				public static final String ACTION_LOAD_DIGITAL_EDITION = "loadDigitalEdition";
				public static final String ACTION_JUMP_TO_PAGE = "jump to page";
			}
			/**
			 * Event action values for Download Views both stand-alone and within a button
			 * 
			 */
			public class DownloadActions
			{
				/**
				 * Actions that start a download or remove a downloaded item.
				 */
				public static final String ACTION_DOWNLOAD="download";
				public static final String ACTION_REMOVE_DOWNLOAD="removeDownload";
				
				/**
				 * Action that updates the shown download progress.
				 */
				public static final String ACTION_SET_PROGRESS="setProgress";			
			}
			
			/**
			 * Event action values for Subscription Triggers
			 * 
			 */
			public class SubscriptionActions
			{
				/**
				 * Actions for purchasing, restoring purchases, and logging in or out.
				 */
				public static final String ACTION_PURCHASE="purchase";
				public static final String ACTION_RESTORE_PURCHASES="restorePurchases";
				public static final String ACTION_LOGIN="login";
				public static final String ACTION_LOGOUT="logout";
				
				/**
				 * Action that verifies the stored login.
				 */
				public static final String ACTION_VERIFY_LOGIN = "verifyLogin";
			}
			
			/**
			 * Event action values for View Controllers and Template at a top level
			 * 
			 */
			public class ViewActions
			{
				/**
				 * Actions that load, move or remove a view, or toggle or change its state.
				 */
				public static final String ACTION_LOAD_VIEW = "loadView";
				public static final String ACTION_MOVE_VIEW = "moveView";
				public static final String ACTION_REMOVE_VIEW = "removeView";
				public static final String ACTION_TOGGLE_STATE = "toggleState";
				public static final String ACTION_CHANGE_STATE = "changeState";
				
				/**
				 * Actions that load a url into a view, unload it, or open it.
				 */
				public static final String ACTION_LOAD_URL = "loadURL";
				public static final String ACTION_UNLOAD_URL = "unloadURL";
				public static final String ACTION_OPEN_URL = "openURL";
									
				/**
				 * Actions that refresh or reload the current view.
				 */
				public static final String ACTION_REFRESH = "refresh";
				public static final String ACTION_RELOAD = "reload";	
				
			}
			
			/**
			 * Event action values for App and OS
			 * 
			 */
			public class AppActions
			{
				/**
				 * Action that launches another app.
				 */
				public static final String ACTION_LAUNCH_APP = "launchApp";
				
				/**
				 * Action that clears the cache.
				 */
				public static final String ACTION_CLEAR_CACHE = "clearCache";
			}

			/**
			 * Event action values for Rich Media Push
			 * 
			 */
			public class RichMediaPushActions
			{
				/**
				 * Action that opens the rich media push inbox.
				 */
				public static final String ACTION_PUSH_INBOX = "push inbox";
			}

			/**
			 * Event action values for Forms
			 * 
			 */
			public class FormActions
			{
				/**
				 * Action that submits a form.
				 */
				public static final String ACTION_SUBMIT = "submit";
			}
		}
	}
}
