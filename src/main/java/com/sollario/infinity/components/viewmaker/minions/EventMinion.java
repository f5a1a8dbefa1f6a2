/*
 * Turns the event lists in a ViewConfiguration into Android listeners and runs the actions those
 * events name. parseEvents rewrites each event's target and rules for the view's row position. It
 * then wires click, gesture, rotation, foreground/background, reader page-change and timer hooks;
 * all but the timers call doEvents with the view and an event name, and timers build their own
 * bubbles. doEvents checks each event's rules, pushes the matching ones as EventBubbles onto the
 * shared eventBubbles stack, and popEventBubble hands the top one to doEvent. Most action handlers
 * call popEventBubble when they finish, at once or from a dialog, login, purchase or download
 * callback, so queued actions run one after another.
 */
package com.sollario.infinity.components.viewmaker.minions;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.InboxActivity;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.activities.InfinityReaderActivity;
import com.sollario.infinity.activities.LightBoxActivity;
import com.sollario.infinity.activities.TransparentInfinityActivity;
import com.sollario.infinity.components.Consts;
import com.sollario.infinity.components.Foreground;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.components.manager.Infinity_LoginManager;
import com.sollario.infinity.components.objectified.Event;
import com.sollario.infinity.components.objectified.EventBubble;
import com.sollario.infinity.components.objectified.FeedContent;
import com.sollario.infinity.components.objectified.State;
import com.sollario.infinity.components.objectified.Template;
import com.sollario.infinity.components.objectified.TimeEvent;
import com.sollario.infinity.components.objectified.TrackingConfig;
import com.sollario.infinity.components.objectified.TrackingEvent;
import com.sollario.infinity.components.objectified.ViewConfiguration;
import com.sollario.infinity.components.rules.Expression;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.infinity.fragments.TemplateFragment;
import com.sollario.infinity.reader.objectified.ReaderPage;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.infinity.utils.TextParser;
import com.sollario.infinity.widgets.InfinityWebView;
import com.sollario.infinity.widgets.PuzzleView;
import com.sollario.infinity.widgets.ReaderView;
import com.sollario.readersdkv3.activities.sections.reader.V3_Reader_Activity;
import com.sollario.readersdkv3.xml.editions.PS_Edition;
import com.sollario.readersdkv3.xml.editions.PS_Publication;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;

/**
 * One instance works for one ViewMaker. Anonymous listeners do not capture their view; each is
 * stored as a map key with the view's tag (or other data) as the value, and on callback reads that
 * value back through `this` and finds the view again with rootView.findViewWithTag.
 */
public class EventMinion {
	protected static final String TAG = "EventMinion";

	/**
	 * Shared context for every handler: rootView for tag lookups, the viewConfigurations,
	 * uniqueConfigurations, feedContent and chosenStates maps, the fragment and its application,
	 * and the state, feed, download and tracking minions.
	 */
	public ViewMaker viewMaker;
	
	//Listeners
	protected HashMap<GestureDetector.OnGestureListener, String> gesturelisteners;
	/**
	 * Like gesturelisteners, each listener map is keyed by the listener object itself. A callback
	 * finds its own entry with get(this), and one-shot listeners remove themselves once they have
	 * fired.
	 */
	protected HashMap<Foreground.Listener, String> appListeners;
	protected HashMap<Listeners.ActivityRotationListener, String> rotationListeners;
	protected HashMap<Listeners.ValueChangeListener, String> valueChangeListeners;
	/**
	 * The value is a two-element array {template view id, target tag}, read back when the template
	 * download finishes or fails.
	 */
	protected HashMap<Listeners.TemplatesListener, String[]> viewDownloadListeners;
	protected HashMap<PS_Misc.PurchaseListener, String> purchaseListeners;
	/**
	 * The value is the view whose login action started the request; its tags receive the
	 * credentials and it is the view on which onLoginSucessful or onLoginUnSucessful is raised.
	 */
	protected HashMap<PS_LoginManager.LoginListener, View> loginListeners;
	
	//General Variables
	protected HashMap<String, GestureDetector> detectors;
    /**
     * Pending actions for the current event chain. doEvents clears and refills it, and
     * popEventBubble takes one off the top at a time; timer runners push onto it and pop at once.
     */
    public Stack<EventBubble> eventBubbles;
    
    //Timer Variables
    protected HashMap<Float, ArrayList<TimeEvent>> timerEvents; //Map time to list of events
    /**
     * Maps each posted timer Runnable to the very list object stored under its interval in
     * timerEvents. setupTimerEvents uses containsValue on this map to tell whether a list already
     * has a runner waiting, so the two maps must share list instances.
     */
    protected HashMap<Runnable, ArrayList<TimeEvent>> timerLookup;
    
	public EventMinion(ViewMaker _viewMaker){
		viewMaker = _viewMaker;

		detectors = new HashMap<String, GestureDetector>();
		
		gesturelisteners = new HashMap<GestureDetector.OnGestureListener, String>();
		appListeners = new HashMap<Foreground.Listener, String>();
		rotationListeners = new HashMap<Listeners.ActivityRotationListener, String>();
		valueChangeListeners = new HashMap<Listeners.ValueChangeListener, String>();
		viewDownloadListeners = new HashMap<Listeners.TemplatesListener, String[]>();
		purchaseListeners = new HashMap<PS_Misc.PurchaseListener, String>();
		loginListeners = new HashMap<PS_LoginManager.LoginListener, View>();

		timerEvents = new HashMap<Float, ArrayList<TimeEvent>>();
		timerLookup = new HashMap<Runnable, ArrayList<TimeEvent>>();
		
		eventBubbles = new Stack<EventBubble>();
	}

	/**
	 * For each event type in the configuration, parseEvent rewrites that type's events for this
	 * view first, then the listener for its family is installed once. handledEvents holds one key
	 * per family, so the seven swipe/tap/press types share one gesture detector.
	 */
	public void parseEvents(ViewConfiguration selectedViewConfiguration, View basicView, String viewIdentifier, FeedContent itemData){
		try{
			if (selectedViewConfiguration != null && selectedViewConfiguration.events != null){	
				Set<Map.Entry<String, ArrayList<Event>>> entries = selectedViewConfiguration.events.entrySet();

				ArrayList<String> handledEvents = new ArrayList<String>();

				//Local View events
				for (Map.Entry<String, ArrayList<Event>> entry : entries) {
					String eventType = entry.getKey();
					ArrayList<Event> events = entry.getValue();

					if (events != null){
						// parseEvent runs for every type, including ones with no case below such
						// as DownloadComplete and progressUpdate, because it is parseEvent that
						// registers those views in the download minion's maps.
						parseEvent(basicView, eventType, selectedViewConfiguration, itemData);

						switch (eventType){
							case "onTouch":
								if (!handledEvents.contains("onTouch")){
									handledEvents.add("onTouch");
									
									if (!(basicView instanceof RecyclerView)){
										basicView.setOnClickListener(new View.OnClickListener() {
											
											@Override
											public void onClick(View v) {
												doEvents(v, "onTouch");
											}
										});	 
									}
								}
							break;
							case "onSwipe":
								case "onSwipeUp":
								case "onSwipeDown":
								case "onSwipeLeft":
								case "onSwipeRight":
								case "onDoubleTap":
								case "onLongPress":
									// All gesture types map to the single key onMotion: one
									// GestureDetector per view decides which of them fired.
									if (!handledEvents.contains("onMotion")){
										handledEvents.add("onMotion");
										setupMotionEvents(viewIdentifier, basicView); 
									}	
								break;
							// No listener is installed for onComplete here.
							case "onComplete":
								
								break;
							case "onTimerFired"://Essentially watches a timer that has been set up...
								// This only collects onTimerFired events into timerEvents; nothing
								// is posted until setupTimerEvents runs after the loop.
								parseFutureEvent(selectedViewConfiguration, viewIdentifier, basicView);
								break;
	    					case "didEnterForeground":
	    					case "didEnterBackground":
	    						// Foreground and background share one Foreground.Listener, so
	    						// either type installs the listener that serves both.
	    						if (!handledEvents.contains("onAppEvent")){
	    							handledEvents.add("onAppEvent");
	    							setupBackgroundListener(basicView); 
	    						}
	    						
	    						break;
							case "onRotate":
								if (!handledEvents.contains("onRotate")){
									handledEvents.add("onRotate");
									setupRotationListener(viewIdentifier, basicView); 
								}	
								
								break;
							case "onValueChange":
								if (!handledEvents.contains("onValueChange")){
				                	handledEvents.add("onValueChange");
				                	setupValueChangeHandler(basicView, viewIdentifier);
								}	
								
                				break;
							default:
								
								break;
						}
					}
				}
			}
			
			// Runs even when the configuration is null or has no timer events, so timers collected
			// by earlier calls that are not yet posted get posted now.
			setupTimerEvents();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	//Setting up listening for the value change event from the ReaderView
	protected void setupValueChangeHandler(View basicView, final String viewIdentifier){
		try{
			// Only a ReaderView gets a value-change hook. The new listener is assigned to
			// readerFragment.pageChangeListener, so it takes the place of whatever listener that
			// fragment held.
			if (basicView instanceof ReaderView){
				ReaderView readerView = (ReaderView)basicView;
				readerView.readerFragment.pageChangeListener = new Listeners.ValueChangeListener() {
					
					public void valueChanged(String name, String value) {
						// The listener finds its view identifier through valueChangeListeners,
						// which is filled after this object is created.
						String identifier = valueChangeListeners.get(this);
						
						if (identifier != null){
							View v = viewMaker.rootView.findViewWithTag(identifier);
								
							if (v != null){
								// The onValueChange events run first; page tracking then goes out
								// for the view found by tag.
								doEvents(v, "onValueChange");
								
								//Track Page changes
								if (v instanceof ReaderView){
									ReaderView readerView = (ReaderView)v;

			                         //Load View onPageChange Tracking if available
									if (viewMaker.fragment != null && viewMaker.fragment.application != null){
										// Tracking runs only when the application has tracking
										// configurations; each one that defines an onValueChange
										// event receives the same packet.
										ArrayList<TrackingConfig> trackingConfigs = viewMaker.fragment.application.trackingConfigs;
										
										if (trackingConfigs != null){
                                            Bundle packet = new Bundle();
                                        	packet.putString("editionguid", readerView.readerFragment.edition.editionguid);
                                        	
	                                        // The application's stored edition is preferred for
	                                        // names, dates and image URL. When none matches the
	                                        // guid, the same fields come from the reader
	                                        // fragment's own edition object.
	                                        PS_Edition edition = viewMaker.fragment.application.getEdition(readerView.readerFragment.edition.editionguid);
	                                        if (edition != null){
	                                        	packet.putString("editionname", edition.name);
	                                        	packet.putString("publicationguid", edition.pubguid);
	                                        	packet.putString("publicationname", edition.pubName);
	                                        	packet.putString("pagenumber", readerView.readerFragment.getPageNumber());
	                                        	packet.putString("editiondate", edition.date);
	                                        	packet.putString("imageurl", edition.url);
	                                        }else{
	                                        	packet.putString("editionname", readerView.readerFragment.edition.name);
	                                        	packet.putString("publicationguid", readerView.readerFragment.edition.pubguid);
	                                        	packet.putString("publicationname", readerView.readerFragment.edition.pubName);
	                                        	packet.putString("pagenumber", readerView.readerFragment.getPageNumber());
	                                        	packet.putString("editiondate", readerView.readerFragment.edition.date);
	                                        	packet.putString("imageurl", readerView.readerFragment.edition.url);
	                                        }
	                                        
											for (TrackingConfig trackingConfig : trackingConfigs){
												if (trackingConfig.events != null){
													TrackingEvent trackingEvent = trackingConfig.events.get("onValueChange");
													if (trackingEvent != null){
														viewMaker.trackingMinion.trackSpecialOnGA(trackingEvent, packet);	
													}	
												}
											}
										}
			                        }
								}
							}
						}
					}
				};
				
				// Registered after construction; until this put runs, get(this) inside the
				// listener would return null and the callback would do nothing.
				valueChangeListeners.put(readerView.readerFragment.pageChangeListener, viewIdentifier);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	  /**
	   * Posts one Runnable per interval key on rootView. postDelayed takes milliseconds and the
	   * float key is truncated to long: an interval of "1500" waits 1500 ms, while "0.5" passes
	   * the non-zero check in parseFutureEvent but is posted with a delay of 0.
	   */
	  protected void setupTimerEvents(){
		  try{
				Set<Map.Entry<Float, ArrayList<TimeEvent>>> entrySet = timerEvents.entrySet();
				
				for(Map.Entry<Float, ArrayList<TimeEvent>> entry: entrySet){
					// Declared final because the Runnable below reads it when reposting a
					// repeating timer.
					final float timerInterval = entry.getKey();
					final ArrayList<TimeEvent> events = entry.getValue();
					// Each stored timer is posted once; one that has fired all its events is posted again
					// only when new events arrive.
					if (events.isEmpty() || timerLookup.containsValue(events))
						continue;
			  		
					Runnable runner = new Runnable(){

						@Override
						public void run() {
							// The runner gets its events through timerLookup rather than capturing
							// the list, so events appended to the same list by a later
							// parseFutureEvent are included.
							ArrayList<TimeEvent> timeEvents = timerLookup.get(this);
							
							for(TimeEvent timeEvent: timeEvents){
								// The view may not be on screen; it is then null in the bubble,
								// and the configuration lookups decide whether the event is queued
								// at all.
								View v = viewMaker.rootView.findViewWithTag(timeEvent.identifier);
								FeedContent itemData = viewMaker.feedContent.get(timeEvent.identifier);
								
								ViewConfiguration viewConfiguration = viewMaker.viewConfigurations.get(timeEvent.identifier);
								
								if (viewConfiguration == null)
									viewConfiguration = viewMaker.uniqueConfigurations.get(timeEvent.identifier);
								
								//Check for a view configuration first...
								if (viewConfiguration != null){
									// The bubble is pushed on top of eventBubbles and the
									// popEventBubble below takes it straight off, so each timer
									// event runs through doEvent in list order.
									EventBubble eventBubble = new EventBubble();
									eventBubble.event = timeEvent.event;
									eventBubble.itemData = itemData;
									eventBubble.view = v;
									eventBubble.identifier = timeEvent.identifier;
									eventBubble.viewConfiguration = viewConfiguration;
									
									eventBubbles.add(eventBubble);
								}
		                    	
								popEventBubble();  
							} 

							// Repeating events fire again after the interval; the others are done.
							Iterator<TimeEvent> iterator = timeEvents.iterator();
							// Non-repeating events are removed from the shared list itself, which
							// also removes them from timerEvents; repeating ones stay for the next
							// firing.
							while (iterator.hasNext()){
								if (!iterator.next().isRepeating)
									iterator.remove();
							}
							// An emptied list drops its runner from timerLookup, which lets a
							// later setupTimerEvents post that interval again once
							// parseFutureEvent adds new events to the list still held in
							// timerEvents.
							if (timeEvents.isEmpty())
								timerLookup.remove(this);
							else
								viewMaker.rootView.postDelayed(this, (long)timerInterval);
						}
					};
					
					timerLookup.put(runner, events);
					
					// The first firing is scheduled here; later firings are scheduled by the
					// runner itself while repeating events remain.
					viewMaker.rootView.postDelayed(runner, (long)timerInterval);
				}
		  }catch(Exception ex){
			  ex.printStackTrace();
		  }
	  }
	 
    protected void parseFutureEvent(ViewConfiguration viewConfiguration, String viewIdentifier, final View basicView){
    	// Groups a view's onTimerFired events by interval. Example: params interval "2000" and
    	// timerRepeats "TRUE" give a repeating TimeEvent under key 2000.0f. A missing or "0"
    	// interval skips the event, and a non-numeric interval throws, so the catch below drops
    	// that event and the rest of this view's timer events.
    	if (viewConfiguration != null){
	        try{
	        	ArrayList<Event> events = viewConfiguration.events.get("onTimerFired");
	        	
	        	if (events != null && events.size() > 0){
	        		for (Event event : events){
	        			if (event.params != null){
		        			String interval = event.params.get("interval");
		        			String repeat = event.params.get("timerRepeats");
		        			
		        			float timerInterval = 0;
		        			if (interval != null)
		        				timerInterval = Float.parseFloat(interval);
		        				
		        			// Boolean.parseBoolean accepts only "true" in any letter case; any
		        			// other text leaves the timer one-shot.
		        			boolean isRepeating = false;
		        			if (repeat != null)
		                		isRepeating  = Boolean.parseBoolean(repeat);
		                	
		                	if (timerInterval != 0){	                		
		                		//Add into the map under this interval
		                		ArrayList<TimeEvent> timeEvents = timerEvents.get(timerInterval);
		                		
		                		// A list is created once per distinct interval and kept;
		                		// setupTimerEvents relies on this same list instance being shared
		                		// with timerLookup.
		                		if (timeEvents == null){
		                			timeEvents = new ArrayList<TimeEvent>();
		                			timerEvents.put(timerInterval, timeEvents);
		                		}
		                		
		                		// A rebuilt screen does not add again a timer event of this view that is still waiting
		                		boolean waiting = false;
		                		// An event counts as already waiting when view identifier, action
		                		// type and params all match an entry under this interval.
		                		// Objects.equals makes two null action types or null params count
		                		// as equal.
		                		for (TimeEvent timeEvent : timeEvents)
		                			waiting |= timeEvent.identifier.equals(viewIdentifier) && Objects.equals(timeEvent.event.actionType, event.actionType)
		                					&& Objects.equals(timeEvent.event.params, event.params);
		                		if (waiting)
		                			continue;

		                		TimeEvent timeEvent = new TimeEvent();
		                		timeEvent.event = event;
		                		timeEvent.identifier = viewIdentifier;
		                		timeEvent.isRepeating = isRepeating;
		                		
		                		timeEvents.add(timeEvent);
		                	}
	        			}
	            	}
	            }
	        }catch(Exception ex){
	        	ex.printStackTrace();
	        }
    	}
    }
	
	/**
	 * Only stores the listener; doRotation is what calls every stored listener when the
	 * orientation changes.
	 */
	protected void setupRotationListener(final String viewIdentifier, View basicView){
        try{
        	// One listener a view: it finds the view by its tag, so it serves the rebuilt view too
        	if (rotationListeners.containsValue(viewIdentifier))
        		return;
        	// The listener looks up its view again on each rotation, so a view rebuilt with the
        	// same tag is served. doEvents does nothing but clear the bubble stack when the view
        	// is not found.
        	Listeners.ActivityRotationListener listener = new Listeners.ActivityRotationListener(){
    			@Override
        		public void rotated(boolean isPortrait) {
        			String identifier = rotationListeners.get(this);
        			View v = viewMaker.rootView.findViewWithTag(identifier);
        			
        			doEvents(v, "onRotate");
        		}
            };
            
            rotationListeners.put(listener, viewIdentifier);
        }catch(Exception ex){
        	ex.printStackTrace();
        }
	}
	
	/**
	 * At most one app listener per view tag. Entries stay for the life of this object, and
	 * callbacks skip views no longer found under rootView.
	 */
	protected void setupBackgroundListener(View basicView){
        try{
        	if (appListeners.containsValue(basicView.getTag()))
        		return;
        	Foreground.Listener listener = new Foreground.Listener(){
        		public void onBecameForeground(){
        			String identifier = appListeners.get(this);
        			
                	if (identifier != null){
            			View v = viewMaker.rootView.findViewWithTag(identifier);
                    
                    	if (v != null)
                    		doEvents(v, "didEnterForeground");
                	}
                } 
                  
                public void onBecameBackground()
                {
                	String identifier = appListeners.get(this);
                	
                	if (identifier != null){
            			View v = viewMaker.rootView.findViewWithTag(identifier);
                    
                    	if (v != null)
                    		doEvents(v, "didEnterBackground");
	                }
                }
            };
            
            // The tag is cast to String, so a view whose tag is not a String throws here and the
            // catch leaves no listener installed.
            appListeners.put(listener, (String)basicView.getTag());
            	
            // Without a Foreground instance the listener is still recorded in appListeners but is
            // never registered, so no foreground or background events fire for this view.
            if (Foreground.get() != null)
            	Foreground.get().addListener(listener);
        }catch(Exception ex){
        	ex.printStackTrace();
        }
	}
	
	/**
	 * Pixel distances and a pixel-per-second velocity used by onFling below. A fling counts as a
	 * swipe along an axis when it moves more than 180 px that way faster than 200 px/s; if both
	 * axis offsets pass 250 px, the fling is dropped as diagonal.
	 */
	private static final int SWIPE_MIN_DISTANCE = 180;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	protected void setupMotionEvents(final String viewIdentifier, final View basicView){
		try{		
			// One listener and one detector per view identifier. Each callback finds its
			// identifier through gesturelisteners and raises the matching event on the view found
			// by that tag.
			GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {  
	            @Override
	            public boolean onDown(MotionEvent e) {
	                // Returning true for the down event makes the touch listener report that it
	                // took the gesture, so the view goes on receiving the moves and the up that
	                // fling, double tap and long press need.
	                return true;
	            }
				
				@Override
				public boolean onDoubleTap(MotionEvent e){
					String identifier = gesturelisteners.get(this);
					
					if (identifier != null){
						View v = viewMaker.rootView.findViewWithTag(identifier);
						
						if (v != null){
							doEvents(v, "onDoubleTap");
						}
					}

					return true;
				}
				
				@Override
				public boolean onSingleTapUp(MotionEvent e){
					// Single taps are consumed here without raising an event.
					return true;
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2,
						float distanceX, float distanceY) {
					return true;//Always enable scrolling please.
				}
				
				@Override
				public void onLongPress(MotionEvent e){
	                String identifier = gesturelisteners.get(this);
					
					if (identifier != null){
						View v = viewMaker.rootView.findViewWithTag(identifier);
						if (v != null){
							doEvents(v, "onLongPress");
						}
					}
				}

				//SwipeUp == from bottom to top
	            @Override
	            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	                // A fling is ignored only when it travels more than 250 px on both axes.
	                // Example: dx 300, dy 300 returns false; dx 300, dy 100 goes on to the swipe
	                // checks.
	                if (java.lang.Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH &&
	                		java.lang.Math.abs(e1.getX() - e2.getX()) > SWIPE_MAX_OFF_PATH) {
	                    return false;
	                }
	                
	                try {
	                    String identifier = gesturelisteners.get(this);
	                    if (identifier != null){
	                        View v = viewMaker.rootView.findViewWithTag(identifier);
	                            
	                        if (v != null){
	                            // Horizontal and vertical checks are independent, so one fling can
	                            // raise both a horizontal and a vertical swipe. Example: e1.x 600
	                            // to e2.x 350 is 250 px > 180; with velocityX −900 (|v| > 200) it
	                            // raises onSwipeLeft and then onSwipe. Each doEvents call clears
	                            // the bubble stack before it queues its own events.
	                            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && java.lang.Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY){
	                                doEvents(v, "onSwipeLeft");
	                                doEvents(v, "onSwipe");
	                            }else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && java.lang.Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY){
	                                doEvents(v, "onSwipeRight");
	                                doEvents(v, "onSwipe");
	                            }
	                            
	                            if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE  && java.lang.Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY){
	                                doEvents(v, "onSwipeUp");
	                                doEvents(v, "onSwipe");
	                            }else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE  && java.lang.Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY){
	                                doEvents(v, "onSwipeDown");
	                                doEvents(v, "onSwipe");
	                            }
	                        }
	                    }
	                } catch (Exception e) {
	                    // ignored
	                }
	                
	                return true;
	            }
	        };
	        
	        // Stored before the detector is built so the callbacks can find their identifier from
	        // the first touch.
	        gesturelisteners.put(listener, viewIdentifier);
	        
			GestureDetector detector = new GestureDetector(viewMaker.rootView.getContext(), listener);	
			// The touch listener looks its detector up by the touched view's tag, so this works as
			// long as that tag equals viewIdentifier; a view with another tag gets no detector and
			// its touches are not consumed here.
			detectors.put(viewIdentifier, detector);
			// Setting this touch listener on the view takes the place of any touch listener it had
			// before.
			basicView.setOnTouchListener(new View.OnTouchListener() {
	            @Override
	            @SuppressLint("ClickableViewAccessibility")
	            public boolean onTouch(View v, MotionEvent event) {
	            	//Find relevant detector object
	            	GestureDetector detector = detectors.get(v.getTag());
	            	
	            	//Pass variables on...
	                if (detector != null)
	                	return detector.onTouchEvent(event);
	                else
	                	return false;
	            }
	        });
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	protected void parseEvent(View basicView, String eventType, ViewConfiguration viewConfiguration, FeedContent itemData){

		// The view tag must be a non-null String; otherwise an exception reaches the catch in
		// parseEvents and the remaining event types of this view are not parsed.
		String identifier = (String)basicView.getTag();
		// Cells in a feed are tagged name_position. Example: "cell_3" gives mePos "3", "a_b_5"
		// gives "5", and a tag without an underscore keeps "0".
		String mePos = "0";
		
		//get the position of this item in the feed if from one...
	    if (identifier.contains("_")){
			mePos = identifier.substring(identifier.lastIndexOf("_")+1);
	    }
	    
	    //Local View events
	    if (viewConfiguration != null){
	    	// Assumes events is non-null; parseEvents checks this before calling.
	    	ArrayList<Event> events = viewConfiguration.events.get(eventType);
	    	ArrayList<Event> convertedEvents = new ArrayList<Event>();
	    	
	    	if (events != null && events.size() > 0){
	    		for (Event event : events){
		    		if (event.params != null){
		    			// A fresh params map is built and then swapped into the event, so the
		    			// Event objects in the configuration are changed in place and later
		    			// readers, such as getEventParam, see the rewritten values.
		    			HashMap<String, String> params = new HashMap<String, String>();
		    			Set<Map.Entry<String, String>> entrySet = event.params.entrySet();

		    			//Loop through the params and search for bindings that need to be replaced
		    			for(Map.Entry<String, String> entry: entrySet){
		    				String key = entry.getKey();
		    				String binder = entry.getValue();
		    				
			    			if (itemData != null){
			    				// With itemData present, a value written as %key% is kept
			    				// untouched so it can be bound to the row's data when the action
			    				// runs.
			    				if (binder.startsWith("%") && binder.endsWith("%")){
					    			//Leave it as is for now...
			    					params.put(key, binder);
			    				}else if (key.equalsIgnoreCase("target")){
			    					// Targets are pointed at the same row as this view. With
			    					// identifier "cell_3": target "button" becomes "button_3", and
			    					// "button_7" becomes "button_3". With identifier "header",
			    					// "button" stays "button" and "button_7" becomes "button_0".
			    					if (identifier.contains("_") && !binder.contains("_")){
			    						params.put(key, binder+"_"+mePos);
			    					}else{
			    						if (binder.contains("_")){
			    							binder = binder.substring(0,binder.indexOf("_"))+"_"+mePos;
			    						}
			    						
			    						params.put(key, binder);	
			    					}
			    				}else{
			    					params.put(key, binder);
				    			}
			    			}else{
			    				// Without itemData the same target rewrite applies, and %key%
			    				// values take part in it like any other value.
			    				if (key.equalsIgnoreCase("target")){
			    					if (identifier.contains("_") && !binder.contains("_")){
			    						params.put(key, binder+"_"+mePos);
			    					}else{
			    						if (binder.contains("_")){
			    							binder = binder.substring(0,binder.indexOf("_"))+"_"+mePos;
			    						}
			    						
			    						params.put(key, binder);	
			    					}
			    				}else{
			    					params.put(key,  binder);
				    			}
			    			}
		    			}

		    			//Add download listeners for this item here
		    			String downId = params.get("downloadIdentifier");
		    			// A %key% download identifier is resolved from the row's strings; other
		    			// values are taken as given.
		    			if (downId != null && downId.startsWith("%") && downId.endsWith("%") && itemData != null){
		    				downId = itemData.strings.get(downId.replace("%", ""));
		    			}
		    			
		    			String targetId = params.get("target");

		    			// Both a download identifier and a target are required. The view's
		    			// identifier is then added once to the download-complete or progress list
		    			// for that download, which the download minion keeps.
		    			if (downId != null && targetId != null){
			    			if (eventType.equalsIgnoreCase("DownloadComplete")){
			    				if (!viewMaker.downloadMinion.downloadViewMap.containsKey(downId)){
			    					viewMaker.downloadMinion.downloadViewMap.put(downId, new ArrayList<String>());
									}
									
		                    ArrayList<String> listeningViews = viewMaker.downloadMinion.downloadViewMap.get(downId);
		                    if (!listeningViews.contains(identifier)){
		                        listeningViews.add(identifier);
		                        listeningViews.trimToSize();
			    						
		                        viewMaker.downloadMinion.downloadViewMap.put(downId, listeningViews);
		                    }
			    			}else if (eventType.equalsIgnoreCase("progressUpdate")){
			    				if (!viewMaker.downloadMinion.progressViewMap.containsKey(downId)){
			    					viewMaker.downloadMinion.progressViewMap.put(downId, new ArrayList<String>());
		                    }
			    				
		                    ArrayList<String> listeningViews = viewMaker.downloadMinion.progressViewMap.get(downId);
		                    if (!listeningViews.contains(identifier)){
		                        listeningViews.add(identifier);
		                        listeningViews.trimToSize();
			    						
		                        viewMaker.downloadMinion.progressViewMap.put(downId, listeningViews);
		                    }
			    			}
		    			}
		    			
		    			//Need to push new params back in
		    			event.params = params;
		    		}
		    		
		    		// Rules get the row number fixed now. Example: for "cell_2", "$ROW == 2"
		    		// becomes "2 == 2"; single quotes are stripped so the expression parser sees
		    		// bare words. $STATE and $ONLINE are left for doEvents.
		    		if (event.rules != null){
		    			ArrayList<String> rules = new ArrayList<String>();
		    			
		    			for(String rule :event.rules){
		    				String resolvedRule = rule.replace("$ME", mePos);
		    				resolvedRule = resolvedRule.replace("$ROW", mePos);
		    				resolvedRule = resolvedRule.replace("'", "");
		    				rules.add(resolvedRule);
		    			}
		    			
		    			event.rules = rules;
		    		}
		    		
		    		convertedEvents.add(event);
		    	}
		    	
		    	// The type's list is replaced by the same Event objects, now rewritten.
		    	viewConfiguration.events.put(eventType, convertedEvents);
	    	}
	    }
	}
	
	public void doEvents(View v, String eventType){
		try{
			// Starting a new chain drops any bubbles still waiting from an earlier one.
			eventBubbles.clear();
		    
			if (v != null){
			    String identifier = (String)v.getTag();
			    
			    // A view's configuration is looked up in viewConfigurations first, then
			    // uniqueConfigurations; the same order appears wherever an identifier is resolved.
			    ViewConfiguration viewConfiguration = viewMaker.viewConfigurations.get(identifier);
			    
			    if (viewConfiguration == null)
			       viewConfiguration = viewMaker.uniqueConfigurations.get(identifier);
			    
		        FeedContent itemData = viewMaker.feedContent.get(identifier);
		        
		        // These two names are raised by the login listener in doEvent. Both show a toast;
		        // success also records the login in the appSettings preferences.
		        if (eventType.equals("onLoginUnSucessful")){
                    Toast.makeText(v.getContext(),v.getContext().getString(R.string.errors_loginUnsuccessful), Toast.LENGTH_SHORT).show();
		        }else if (eventType.equals("onLoginSucessful")){
                    Toast.makeText(v.getContext(),v.getContext().getString(R.string.errors_loginSuccessful), Toast.LENGTH_SHORT).show();
	    			
		        	SharedPreferences prefs = viewMaker.fragment.application.getSharedPreferences("appSettings", 0);
	                SharedPreferences.Editor editor = prefs.edit();
	                editor.putBoolean("loggedIn", true);
	                // The username comes from the tag the login success callback set on this view.
	                editor.putString("loginUsername", (String)v.getTag(R.string.login_username));
	                editor.remove("loginPassword");
	                editor.commit();
		        }
		        
                if (viewConfiguration != null){
                    //Set default state (if none have been applied yet...)
                    String objectState = viewMaker.chosenStates.get(identifier);
                    
                    // A view with no entry in chosenStates is treated as being in "default".
                    if (objectState == null)
                        objectState = "default";
                    
	    			ArrayList<Event> events = viewConfiguration.events.get(eventType);
	    			
	    	    	if (events != null && events.size() > 0){
	    	    		for(Event event : events){
	    	                if (event.rules != null && event.rules.size() > 0){
	    	                    for (String rule : event.rules){
	    	                    	// Example: for "cell_4" in state "purchased" while online,
	    	                    	// "$ROW == 4 && $STATE == purchased && $ONLINE == true"
	    	                    	// becomes "4 == 4 && purchased == purchased && true == true"
	    	                    	// before evaluation.
	    	                    	String resolvedRule = rule.replace("$STATE", objectState);
	    	                    	resolvedRule = resolvedRule.replace("$ONLINE", viewMaker.fragment.application.isNetworkAvailable() ? "true" : "false");
	    	                    	if (identifier.contains("_")){
		    	                    	String mePos = identifier.substring(identifier.lastIndexOf("_")+1);
		                    			resolvedRule = resolvedRule.replace("$ROW", mePos);
		                    			resolvedRule = resolvedRule.replace("$ME", mePos);
	    	                    	}else{
	    	                    		resolvedRule = resolvedRule.replace("$ROW", "0");
	                    				resolvedRule = resolvedRule.replace("$ME", "0");
	    	                    	}
	    	                    	
	    	                    	resolvedRule = resolvedRule.replace("'", "");
	    	                    	
	    	                    	Expression e = new Expression(resolvedRule);
	    	                    	// Each state name becomes a variable with its own number, so a
	    	                    	// rule comparing $STATE with a state name compares two
	    	                    	// numbers.
	    	                    	e.setVariable("default", new BigDecimal(2));
	    	                    	e.setVariable("downloaded", new BigDecimal(3));
	    	                    	e.setVariable("downloading", new BigDecimal(4));
	    	                    	e.setVariable("free", new BigDecimal(5));
	    	                    	e.setVariable("purchase", new BigDecimal(6));
	    	                    	e.setVariable("purchased", new BigDecimal(7));
	    	                    	e.setVariable("purchasing", new BigDecimal(8));
	    	                    	e.setVariable("selected", new BigDecimal(9));
	    	                    	e.setVariable("loggedin", new BigDecimal(10));

	                                EventBubble eventBubble = new EventBubble();
                                    eventBubble.event = event;
                                    eventBubble.itemData = itemData;
                                    eventBubble.view = v;
                                    eventBubble.identifier = identifier;
                                    eventBubble.viewConfiguration = viewConfiguration;
                                    
	    	                    	try{
	    	                    		// A result whose intValue is 1 counts as a match. The
	    	                    		// first matching rule queues the event once and the break
	    	                    		// stops checking that event's other rules; an event whose
	    	                    		// rules all fail is not queued.
	    	                    		BigDecimal bigResult = e.eval();
	    	                    		
			                            if (bigResult.intValue() == 1){				                                	
			                                eventBubbles.add(eventBubble);	//Add on to eventBubbles array
			                                break;
			                            }
	    	                        }catch(java.lang.StringIndexOutOfBoundsException ex){
			                            //Rule could not be evaluated - fire the event anyway
			                            eventBubbles.add(eventBubble);	//Add on to eventBubbles array
			                        }	    			                            
	    	                    }
	    	                }else{
	    	                    //No event rules to parse. doEvent
	                            EventBubble eventBubble = new EventBubble();
                                eventBubble.event = event;
                                eventBubble.itemData = itemData;
                                eventBubble.view = v;
                                eventBubble.identifier = identifier;
                                eventBubble.viewConfiguration = viewConfiguration;
                                
	                            // Events without rules are always queued.
	                            eventBubbles.add(eventBubble);	
	    	                }
	    	            }
	    	    		
			    			eventBubbles.trimToSize(); //Remove extra slots in array
			    			
			    			if (eventBubbles.size() > 1){
			    				// Events are added in configuration order, but a stack pops the
			    				// last one first. Reversing puts the first configured event on
			    				// top: A, B, C become C, B, A, so A runs first.
			    				Collections.reverse(eventBubbles); //This will keep the stack in order...
			    			}
			    			
				    		// Only the top bubble starts here; each handler calls popEventBubble
				    		// when it finishes, which starts the next.
				    		popEventBubble();  
	    	    	}
                }
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/** The other of a toggle's two states: secondState when the target's chosen state is firstState. */
	protected String toggledState(String identifier, String firstState, String secondState){
		// Example with firstState "on" and secondState "off": no chosen state compares "default"
		// with "on" and returns "on"; chosen "on" returns "off"; chosen "off" returns "on".
		String chosenState = viewMaker.chosenStates.get(identifier);
		return firstState.equals(chosenState == null ? "default" : chosenState) ? secondState : firstState;
	}

	public void popEventBubble(){
        // An empty stack does nothing, so handlers can call this whether or not more bubbles wait.
        // doEvent may call it again before returning, so a chain of synchronous actions runs as
        // nested calls.
        if (eventBubbles.size() > 0){
            EventBubble eventBubble = eventBubbles.pop();

            doEvent(eventBubble.event, eventBubble.itemData, eventBubble.view, eventBubble.identifier, eventBubble.viewConfiguration);
        }
	}
	
	public void doEvent(Event event, FeedContent itemData, View v, String identifier, ViewConfiguration viewConfiguration){
	    try{
            // Events without params dispatch nothing; only the tracking call at the end runs for
            // them.
            if (event.params != null) {
                View targetView = null;
                String target = "";
                
	    	    // target stays "" and targetView null when no target is given; several handlers
	    	    // then act on the source view or open a new activity.
	    	    if (event.params.containsKey("target")){
		         	target = event.params.get("target");
		        	targetView = viewMaker.rootView.findViewWithTag(target);
		    	}
	            
                // Cases that do not call popEventBubble, directly or from a callback, leave any
                // remaining bubbles on the stack until the next doEvents clears it; that holds for
                // default, submit, reload, refresh, unloadURL, verifyLogin, trackEvent and
                // launchApp.
                switch (event.actionType){
	    		case "loadURL":
					loadURLEvent(event, itemData, target, identifier, viewConfiguration);
					break;
				case "toggleState":
                    String firstState = event.params.get("firstState");
                    String secondState = event.params.get("secondState");
                
                    if (firstState != null && secondState != null){
                        // When the source is a cell and no view carries the target tag, the target
                        // names a column of cells. Each uniqueConfigurations key "name_pos" whose
                        // name equals the target is toggled, subject to the event's rules.
                        if (identifier.contains("_") && targetView == null){
                            //This is for cells and their buttons...
                                
                            //Loop through all viewConfigurations to find ones with that naming scheme
                            Set<String> keys = viewMaker.uniqueConfigurations.keySet();

                            for (String key : keys){
                                if (key.contains("_")){
                                    // Only the first two parts of the key are used: "star_2" gives
                                    // name "star" and position "2".
                                    String[] splits = key.split("_");
                                    String farName = splits[0];
                                    String farPos = splits[1];
                            
                                    if (farName.equals(target)){
                                        //Only fire off Events for Cells that match the event rules...
                                        if (event.rules != null && event.rules.size() > 0){
                                            // $ROW is replaced with the candidate cell's position,
                                            // not the source's. Example: rule "$ROW == 2" matches
                                            // key "star_2" only. Each rule that evaluates to 1
                                            // applies the toggle again for that cell.
                                            for(String rule :event.rules){
                                                String resolvedRule = rule.replace("$ROW", farPos);
                                                
                                                resolvedRule = resolvedRule.replace("'", "");
                                                resolvedRule = resolvedRule.replace("$ONLINE", viewMaker.fragment.application.isNetworkAvailable() ? "true" : "false");
                                                Expression e = new Expression(resolvedRule);
                                                e.setVariable("default", new BigDecimal(2));
                                                e.setVariable("downloaded", new BigDecimal(3));
                                                e.setVariable("downloading", new BigDecimal(4));
                                                e.setVariable("free", new BigDecimal(5));
                                                e.setVariable("purchase", new BigDecimal(6));
                                                e.setVariable("purchased", new BigDecimal(7));
                                                e.setVariable("purchasing", new BigDecimal(8));
                                                e.setVariable("selected", new BigDecimal(9));
                                                BigDecimal bigResult = e.eval();
                                                
                                                if (bigResult.intValue() == 1)
                                                    viewMaker.stateMinion.applyStateToTarget(targetView, toggledState(key, firstState, secondState), key);
                                            }
                                        }else{
                                            //No event rules to parse. set View state
                                            viewMaker.stateMinion.applyStateToTarget(targetView, toggledState(key, firstState, secondState), key);
                                        }
                                    }
                                }
                            }
                        } else if (targetView != null) {
                            // A single target view is toggled from its own chosen state.
                            viewMaker.stateMinion.applyStateToTarget(targetView, toggledState(target, firstState, secondState), target);
                        }
                    }
                    popEventBubble();
                    break;
                case "changeState":
                    String newState = event.params.get("state");

                    if (newState != null){
                        // The indexPathRow param is only logged.
                        if (event.params.containsKey("indexPathRow"))
                            Log.d(TAG, "IndexPathRow: " + event.params.get("indexPathRow"));
                        
                        ViewConfiguration targetViewConfiguration = null;
                        // The target's own configuration is used when a target is named; otherwise
                        // the source view's configuration, view and identifier stand in for it.
                        if (!target.equals("")){
                            targetViewConfiguration = viewMaker.viewConfigurations.get(target);

                            if (targetViewConfiguration == null)
                               targetViewConfiguration = viewMaker.uniqueConfigurations.get(target);
                        }
                        
                        // Going back to default removes the entry instead of storing "default",
                        // since a missing entry is read as default elsewhere. Other states are
                        // stored under their State's name, and an unknown state name changes
                        // nothing.
                        if (newState.equals("default")){
                            viewMaker.chosenStates.remove(target.equals("") ? identifier : target);  
                            
                            viewMaker.stateMinion.applyState(targetView != null ? targetView : v, viewMaker.stateMinion.getChosenState(targetViewConfiguration == null ? viewConfiguration : targetViewConfiguration, "default"), itemData, targetViewConfiguration != null ? targetViewConfiguration : viewConfiguration);
	                    }else{
	                        State chosenState = viewMaker.stateMinion.getChosenState(targetViewConfiguration == null ? viewConfiguration : targetViewConfiguration, newState);
	                        
	                        if (chosenState != null){
	                            viewMaker.chosenStates.put(target.equals("") ? identifier : target, chosenState.name);  
	                            
	                            viewMaker.stateMinion.applyState(targetView != null ? targetView : v, chosenState, itemData, targetViewConfiguration != null ? targetViewConfiguration : viewConfiguration);
	                        }
	                    }
	                }
                    popEventBubble();
	                break;
	    		case "loadView":
					loadViewEvent(event, itemData, target, targetView, viewConfiguration);
	    			break;
	    		case "removeView":
	    			removeViewEvent(targetView);
	    			break;
	    		case "verifyLogin":
	    			
	    			break;
	    		case "openURL":
	    			openURLEvent(event, itemData, targetView, target, identifier);
	    			break;     
	    		case "refresh":
	    			refreshEvent(targetView, target);
	    			break;
	    		case "reload":
	    			viewMaker.remakeListener.reload();
	    			break;  
	    		case "purchase":
					purchaseEvent(event, targetView, itemData, identifier, target);
					break;
				case "login":
		    		// Requires both the username and password field tags to be configured;
		    		// otherwise nothing happens and no next bubble is popped.
		    		if (StaticUtils.isNotEmptyOrNull(viewMaker.usernameField) && StaticUtils.isNotEmptyOrNull(viewMaker.passwordField)){
		    			if (!viewMaker.fragment.application.isNetworkAvailable()){
		                    Toast.makeText(viewMaker.fragment.getActivity(),viewMaker.fragment.getString(R.string.errors_notAvailableOffline), Toast.LENGTH_SHORT).show();
		                    popEventBubble();
	                    }else{
	                    	// Both tags must name EditText views; any other view type throws and
	                    	// the catch at the end of this method skips the rest.
	                    	String username = ((EditText)viewMaker.rootView.findViewWithTag(viewMaker.usernameField)).getText().toString().trim();
	                    	final String password = ((EditText)viewMaker.rootView.findViewWithTag(viewMaker.passwordField)).getText().toString().trim();
	                    	if (username.equals("") || password.equals("")){
	                            Toast.makeText(viewMaker.fragment.getActivity(),viewMaker.fragment.getString(R.string.errors_blankUserPass), Toast.LENGTH_SHORT).show();
	                            popEventBubble();
		                    }else{
		                    	viewMaker.showProgressDialog(true, "", viewMaker.fragment.getString(R.string.dialogs_checkingCredentials));
		                    	final String userName = username;
		    			    	
		                    	// On either outcome the progress dialog closes, the next queued
		                    	// bubble runs, and then the matching login event is raised on the
		                    	// originating view, whose doEvents starts a fresh chain. The
		                    	// listener then removes itself from loginListeners.
		                    	PS_LoginManager.LoginListener listener = new PS_LoginManager.LoginListener(){
									@Override
									public void success() {
										Log.d(TAG, "Login success");
										viewMaker.showProgressDialog(false, "Login", viewMaker.fragment.getString(R.string.dialogs_checkingCredentials));
										
										// Success stores the credentials as tags on the
										// originating view; doEvents reads the username tag back
										// when saving preferences.
										View tView = loginListeners.get(this);
										tView.setTag(R.string.login_username, userName);
										tView.setTag(R.string.login_password, password);
										
										popEventBubble();
										
										//Login Successful - fire event
										doEvents(tView, "onLoginSucessful");
										
		    							loginListeners.remove(this);
									}

									@Override
									public void failure(String message) {
										Log.e(TAG, "Login failed - [" + message + "]");
										viewMaker.showProgressDialog(false, "Login", viewMaker.fragment.getString(R.string.dialogs_checkingCredentials));

										View tView = loginListeners.get(this);
										
										popEventBubble();
										
										//Login UnSuccessful - fire event
										doEvents(tView, "onLoginUnSucessful");

										loginListeners.remove(this);
									}
		    				    };
		    				    
		    				    // The originating view is stored so that callbacks, which run
		    				    // later, can address it without capturing it.
		    				    loginListeners.put(listener, v);

		    				    Infinity_LoginManager loginManager = (Infinity_LoginManager)viewMaker.fragment.application.mSubscriptionManager.getLoginManager();
		    				    loginManager.login(viewMaker.fragment.application.purchasesURL, username, password, listener);
		                    }
	                    }
		    		}
					break;
				case "logout":
	        		// Logout clears every entry in appSettings, not only the login keys, then
	        		// offers the application's popup view when it returns a product guid.
	        		if (viewMaker.fragment != null && viewMaker.fragment.application != null){
	        			//Log out
	        			viewMaker.fragment.application.mSubscriptionManager.getLoginManager().logout();
	        			
	        			//Reset device saved login details....
	        			SharedPreferences prefs = viewMaker.fragment.application.getSharedPreferences("appSettings", 0);
	                	SharedPreferences.Editor editor = prefs.edit();
	                	editor.clear();
		                editor.commit();
		                
		                //Show the popup view
		                String productGuid = viewMaker.fragment.application.getPopupView(null);
		                if (StaticUtils.isNotEmptyOrNull(productGuid)){
	                        try{
	                        	Intent intent;
	                        	
	                        	// Phones get a full-screen transparent activity; tablets get the
	                        	// light-box activity.
	                        	if (!viewMaker.fragment.application.isTablet()){
	                        		intent = new Intent(viewMaker.fragment.getActivity(), TransparentInfinityActivity.class);
	                        	}else{			                		
	                        		intent = new Intent(viewMaker.fragment.getActivity(), LightBoxActivity.class);
		                        	intent.putExtra("lightBox", true);
	                        	}

                				// A cached template is opened by id; otherwise the activity
                				// receives the id under viewIdDownload and fetches it.
                				if (viewMaker.fragment.application.cachedTemplates.containsKey(productGuid)){
                        			intent.putExtra("viewId", productGuid);
                        		}else{
                        			intent.putExtra("viewIdDownload", productGuid);
                        		}

	                        	viewMaker.fragment.getActivity().startActivityForResult(intent, 784);
	                        }catch(Exception ex){
	                        	ex.printStackTrace();
	                        }
	                    }
		            }
	        		
	        		popEventBubble();
	        		break;
				case "setProgress":
					setProgressEvent(event, itemData, target);
					popEventBubble();  
					break;
				case "download":
					downloadEvent(event, itemData);
					break;
				case "removeDownload":
					// itemData must be present here; the next bubble is popped only when the
					// confirmation dialog is answered or cancelled.
					String eGuid = itemData.get("editionguid");
					confirmDeleteEdition(eGuid);
					break;
				case "trackEvent":
					
					break;
				case "launchApp":
					
					break;
				case "restorePurchases":
					PS_Misc.TransactionRestoreListener transactionRestoreListener = new PS_Misc.TransactionRestoreListener(){
						@Override
						public void onTransactionsRestored() {
							popEventBubble();
						}
					};
					
					// The chain resumes only when the subscription manager reports that
					// transactions were restored.
					viewMaker.fragment.application.mSubscriptionManager.restoreTransactions(transactionRestoreListener);
					break;
				case "push inbox":
                    Intent inboxIntent = new Intent(viewMaker.fragment.getActivity(), InboxActivity.class);
                    viewMaker.fragment.startActivity(inboxIntent);
                    
					popEventBubble();
					break;
				// Builds a reader bundle and opens the digital edition. Edition data comes from
				// the event params or the row's itemData. A missing edition is chosen from the
				// publication, and the edition list is downloaded when nothing is known locally.
				case "loadDigitalEdition":
				{
                    String pubGuid = event.params.get("publication");
                    if (pubGuid == null)
                        pubGuid = viewMaker.fragment.application.defaultPublication;
                    else{
                        if (pubGuid.startsWith("%") && pubGuid.endsWith("%")){
                            pubGuid = itemData.get(pubGuid.replace("%",""));
                        }
                    }
                    
                    // Without itemData, params are matched case-insensitively onto bundle keys:
                    // "EditionGUID" or "edition" fills eGuid, "publication" fills pubGuid, and so
                    // on. With itemData, six fixed fields are copied from the row.
                    Bundle bundle = new Bundle();
                    if (itemData == null){
                    	Set<Map.Entry<String, String>> entrySet = event.params.entrySet();
                    	for(Map.Entry<String, String> entry : entrySet){
                    		String key = entry.getKey();
                    		String val = entry.getValue();

                    		if (key.equalsIgnoreCase("editionguid") || key.equalsIgnoreCase("edition")){
                    			bundle.putString("eGuid", val);
                    		}else if (key.equalsIgnoreCase("pagecount")){
                    			bundle.putString("pageCount", val);
                    		}else if (key.equalsIgnoreCase("publicationguid") || key.equalsIgnoreCase("publication")){
                    			bundle.putString("pubGuid", val);
                    		}else if (key.equalsIgnoreCase("editionname")){
                    			bundle.putString("editionName", val);
                    		}else if (key.equalsIgnoreCase("publicationname")){
                    			bundle.putString("pubName", val);
                    		}else if (key.equalsIgnoreCase("editiondate")){
                    			bundle.putString("editionDate", val);
                    		}
                    	}
                    }else{
                    	bundle.putString("eGuid", itemData.get("editionguid"));
                        bundle.putString("pageCount", itemData.get("pagecount"));
                        bundle.putString("pubGuid", itemData.get("publicationguid"));
                        bundle.putString("editionName", itemData.get("editionname"));
                        bundle.putString("pubName", itemData.get("publicationname"));
                        bundle.putString("editionDate", itemData.get("editiondate"));
                    }
                    
                    bundle.putInt("pageNumber", 0);
					
					//If no edition specified, pick first that matches the pubguid...
				String eguid = bundle.getString("eGuid");
				// From here on the publication guid is read back from the bundle.
				pubGuid = bundle.getString("pubGuid");
				
	            // An empty guid puts the default publication in the bundle only; the local pubGuid
	            // stays empty, so the edition search below goes to the overall latest edition.
	            if (!StaticUtils.isNotEmptyOrNull(pubGuid)){
	                bundle.putString("pubGuid", viewMaker.fragment.application.defaultPublication);
	            }else if (pubGuid.startsWith("%") && pubGuid.endsWith("%")){
						if (itemData != null){
							pubGuid = itemData.strings.get(pubGuid.replace("%", ""));
						}else{
	                    	PS_Edition latest = viewMaker.fragment.application.getLatestEdition();
	                    	if (latest != null){
	                    		pubGuid = latest.pubguid;
	                    	}
						}
						
						bundle.putString("pubGuid", pubGuid);
					}
				
				if (!StaticUtils.isNotEmptyOrNull(eguid)){
					//Work out which edition to download...
					if (StaticUtils.isNotEmptyOrNull(pubGuid)){
						// The first edition of the matching publication is used. The loop stops at
						// the first matching publication even when it has no editions, and eguid
						// then stays empty.
						for(PS_Publication pub : viewMaker.fragment.application.publications){
							//Latest edition for correct pub
							if (pub.guid.equals(pubGuid)){
								if (pub.editions != null && pub.editions.size() > 0){
									PS_Edition edition = pub.editions.get(0);
									bundle.putString("eGuid", edition.editionguid);
			                        bundle.putString("pageCount", edition.pages);
			                        bundle.putString("pubGuid", edition.pubguid);
			                        bundle.putString("editionName", edition.name);
			                        bundle.putString("pubName", edition.pubName);
			                        bundle.putString("editionDate", edition.date);
			                        
			                        eguid = edition.editionguid;
			                    }
								break;
							}
	        	        	}
					}else{
						//Latest edition - overall
						PS_Edition edition = viewMaker.fragment.application.getLatestEdition();
						if (edition != null){
							eguid = edition.editionguid;
							bundle.putString("eGuid", edition.editionguid);
						}
					}
				}else if (eguid.startsWith("%") && eguid.endsWith("%")){
					//check that it exists in itemData... if so get it out, otherwise use the latest edition.
					if (itemData != null){
						// A %key% edition guid is resolved from the row's strings, or replaced by
						// the latest edition when there is no row data.
						eguid = itemData.strings.get(eguid.replace("%", ""));
					}else{
						PS_Edition edition = viewMaker.fragment.application.getLatestEdition();
						if (edition != null){
							eguid = edition.editionguid;
						}
					}
					bundle.putString("eGuid", eguid);
				}

	            // With a known edition guid the reader opens at once; otherwise the publication's
	            // edition list is fetched and its first entry is opened.
	            if (StaticUtils.isNotEmptyOrNull(eguid)){
	            	pubGuid = bundle.getString("pubGuid");
	            	
	            	//Populate with pub details
	            	String editionName = bundle.getString("editionName");
	            	String editionDate = bundle.getString("editionDate");
	            	String pubName = bundle.getString("pubName");
	            	PS_Edition oEdition = null;

					// The matching edition record only fills names and dates that are still blank;
					// values already in the bundle are kept.
					for(PS_Publication pub : viewMaker.fragment.application.publications){
						if (pub.guid.equals(pubGuid)){
							for(PS_Edition edition : pub.editions){
								if(edition.editionguid.equals(eguid)){
									oEdition = edition;
									break;
								}
							}
						}
					}
					
	            	//if we have any nulls, lookup missing details
                	if (!StaticUtils.isNotEmptyOrNull(editionName) && oEdition != null)
                		bundle.putString("editionName", oEdition.name);
                	if (!StaticUtils.isNotEmptyOrNull(editionDate) && oEdition != null)
                		bundle.putString("editionDate", oEdition.date);
                	if (!StaticUtils.isNotEmptyOrNull(pubName) && oEdition != null)
                		bundle.putString("pubName", oEdition.pubName);
	                
	                launchReader(pubGuid, eguid, bundle);
	            }else{
	                if (StaticUtils.isNotEmptyOrNull(pubGuid)){
	                	viewMaker.showProgressDialog(true, null, viewMaker.fragment.getString(R.string.dialogs_progressDownloadingEdition));
	                	// The callback builds a new bundle from the first downloaded edition. An
	                	// empty list or a failure shows a toast and resumes the chain.
	                	Listeners.EditionsListener editionsListener = new Listeners.EditionsListener(){
							@Override
							public void complete(ArrayList<PS_Edition> editions) {
							    viewMaker.showProgressDialog(false, null, null);
								if (editions != null && editions.size() > 0){
									PS_Edition edition = editions.get(0);
									Bundle bundle = new Bundle();
									bundle.putString("eGuid", edition.editionguid);
			                        bundle.putString("pageCount", edition.pages);
			                        bundle.putString("pubGuid", edition.pubguid);
			                        bundle.putString("editionName", edition.name);
			                        bundle.putString("pubName", edition.pubName);
			                        bundle.putString("editionDate", edition.date);
			                        
			                        launchReader(edition.pubguid, edition.editionguid, bundle);
				                }else{
				                	Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
				                	popEventBubble();
				                }
							}

							@Override
							public void failed() {
                                viewMaker.showProgressDialog(false, null, null);
                                Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
				                popEventBubble();
							}
	                	};
	                	
	                	viewMaker.fragment.application.downloadEditions(editionsListener, pubGuid);
	                }else{
	                    Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
		                popEventBubble();	
	                }
	            }
					
	    		break;
	    	}
	    	case "submit":
	    		viewMaker.submitFormEvent();
	    		break;
	    	case "unloadURL":
	    		if (targetView != null){
	    			if (targetView instanceof InfinityWebView){
		    			InfinityWebView webView = (InfinityWebView)targetView;
		    			webView.loadUrl(null);
		    			Log.i(TAG, "Url unloaded");

		    		}
    			}
	    		break;
	    	// The next bubble is popped once the clear-cache dialog is answered or cancelled.
	    	case "clearCache":
	    		confirmClearCache();
	    		break;
	    	case "showTutorial":
	    	case "dps mode off":
	    	case "dps mode on":
	    	case "toggle dps mode":
	    	case "jump to page":
	    	case "left":
	    	case "right":
	    	case "up":
	    	case "down":
	    	case "tweet":
	    	case "search":
	    	case "openReaderMenu":
	    		// Reader actions run only when the target view is a ReaderView; otherwise nothing
	    		// happens and no next bubble is popped.
	    		if (targetView != null){
	                if (targetView instanceof ReaderView){
	                	ReaderView readerView = (ReaderView)targetView;
	                	doReaderEvents(readerView, itemData, event, v);
	                }
	            }
	    		break;
	    	case "set text":
				String text = event.params.get("text");
	    		// Reader placeholders are filled only when the source view is a ReaderView.
	    		// Double-paged: page group 0 of size 2 gives "1 - 2", and group 3 of size 2 gives
	    		// "6 - 7". Single-paged: group 3, sub-page 0 gives %PAGE% "4" and %VPAGE% "1".
	    		if (v instanceof ReaderView){
	    			ReaderView readerView = (ReaderView)v;
	    			boolean doublePaged = readerView.readerFragment.isDoublePaged;
	 		        int currentPage = readerView.readerFragment.horizontalPageNumber;
	 		        int currentSubPage = readerView.readerFragment.verticalPageNumber;
	 		        
	 		        int pageTotalCount = 0;
	 		        String pageStr = "";
	 		        String subPageStr = "";
	 		        String subPageTotalCount = "";

	 		        // The total page count sums the sizes of all page groups; placeholders stay
	 		        // unreplaced when that total is 0 or the current group index is out of range.
	 		        if (readerView.readerFragment.pageGroups != null){
	     		        for (ArrayList<ArrayList<ReaderPage>> pageGroup : readerView.readerFragment.pageGroups){
	     		            pageTotalCount += pageGroup.size();
	     		        }
	     		
	                 if (pageTotalCount > 0 && currentPage > -1 && currentPage < readerView.readerFragment.pageGroups.size()){
	                	 ArrayList<ArrayList<ReaderPage>> pageGroup = readerView.readerFragment.pageGroups.get(currentPage);
	                	 if (doublePaged){
	                		 pageStr = (currentPage != 0 ? Integer.toString(currentPage*2) : "1");
	                		 
	                		 int totalHPages = pageGroup.size();
	                		 if (totalHPages > 1)
	                			 pageStr += (currentPage != 0 ?  " - " +  Integer.toString(currentPage*2+1) : " - 2");
	                	 }else{
	                		 pageStr = Integer.toString(currentPage+1);
	                		 subPageStr = Integer.toString(currentSubPage+1);
	                		 subPageTotalCount = Integer.toString(pageGroup.get(0).size());
	                	 }
	                 
	                	 String pageTotalCountStr =  Integer.toString(pageTotalCount);
		  		        
		  		         text = text.replace("%HPAGE%", pageStr);
		  		         text = text.replace("%PAGE%", pageStr);
		  		         text = text.replace("%VPAGE%", subPageStr);
		  		       
		  		         text = text.replace("%HPCOUNT%", pageTotalCountStr);
		  		         text = text.replace("%PCOUNT%", pageTotalCountStr);
		  		         text = text.replace("%VPCOUNT%", subPageTotalCount);
	                 }
	 		        }
	    		}

		        //Replace with itemData if applicable...
			    if (text.contains("%") && itemData != null){
					// Remaining %key% placeholders are filled from the row's data after the reader
					// values, so a row key cannot replace a reader placeholder that was already
					// filled.
					ArrayList<String> bindings = TextParser.findPlaceholders(text, "%");
					for(String binder : bindings){
						text = text.replace("%"+binder+"%", itemData.get(binder));
					}
			    }
				
				// Only a TextView target receives the text; the next bubble is popped either way.
				if (targetView instanceof TextView){
					TextView textView = (TextView)targetView;
					textView.setText(text);
				}
	    		
			    popEventBubble();
				break;
	    	// Only the values given are applied, and -1 means "leave as is", so -1 itself cannot
	    	// be set. The values go straight into layout params, which Android reads as pixels.
	    	// The target's layout params must be RelativeLayout params; any other kind throws, and
	    	// the catch below skips both the pop and the tracking.
	    	case "moveView":
	    		if (targetView != null){
	    			String xStr = event.params.get("x");
	    	    	String yStr = event.params.get("y");
	    	    	String widthStr = event.params.get("width");
	    	    	String heightStr = event.params.get("height");

	    	    	int x = -1;
	    	    	int y = -1;
	    			int width = -1;
	    			int height = -1;

	    	    	if (xStr != null)
	    	    		x = Integer.parseInt(xStr);
	    	    	if (yStr != null)
	    	    		y = Integer.parseInt(yStr);
	    	    	
	    	    	if (widthStr != null)
	    	    		width = Integer.parseInt(widthStr);
	    	    	if (heightStr != null)
	    	    		height = Integer.parseInt(heightStr);

    	    		RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)targetView.getLayoutParams();
    	    		if (x != -1)
    	    			layout.leftMargin = x;
    	    		if (y != -1)
                        layout.topMargin = y;
    	    		if (width != -1)
                        layout.width = width;
    	    		if (height != -1)
                        layout.height = height;
    	    		
    	    		targetView.setLayoutParams(layout);
	    		}
				popEventBubble();
	    		break;  
	    	default:
	    		// Unknown action types are logged and the chain stops here.
	    		Log.e(TAG, "Unhandled event: [" + event.actionType + "]");
	    		break;
	    	}
            }
	    	
	    	// Tracking runs after every dispatched event, including unknown and param-less ones,
	    	// but not when an exception ended the dispatch early.
	    	viewMaker.trackingMinion.trackEvent(event, itemData);
	    }catch(Exception ex){
	    	ex.printStackTrace();
	    }
	}
	
	protected void loadURLEvent(Event event, FeedContent itemData, String target, String identifier, ViewConfiguration viewConfiguration){
		if (event.params.containsKey("url")){
	        String value = "";
			
	        value = event.params.get("url");
	        
	      //check for binding
	      if (value.contains("%") && itemData != null){
	      	// Each %key% in the URL is replaced with the row's value for that key.
	      	ArrayList<String> bindings = TextParser.findPlaceholders(value, "%");
	      	for(String binder : bindings){
	      		value = value.replace("%"+binder+"%", itemData.get(binder));
	      	}
	      }
            
	      //Check for split view - change url
			if (!target.equals("") && !target.equals(viewMaker.template.rootIdentifier)){
				ViewConfiguration viewConfig = null;
				// Example: target "feed_2" not found as given is tried as "feed" in both
				// configuration maps.
				if (viewMaker.viewConfigurations.containsKey(target))
					viewConfig = viewMaker.viewConfigurations.get(target);
				else if (viewMaker.uniqueConfigurations.containsKey(target))
					viewConfig = viewMaker.uniqueConfigurations.get(target);
				else if (target.contains("_")){
					//Try shortened version...
					String compactIdentifier = target.substring(0, target.indexOf("_"));
					if (viewMaker.viewConfigurations.containsKey(compactIdentifier)){
						viewConfig = viewMaker.viewConfigurations.get(compactIdentifier);
					}else if (viewMaker.uniqueConfigurations.containsKey(compactIdentifier)){
						viewConfig = viewMaker.uniqueConfigurations.get(compactIdentifier);
					}
				}

				if (viewConfig != null){
					State state = viewMaker.stateMinion.getChosenState(viewConfig, "default");
					
					// An empty URL is logged and nothing is downloaded; the next bubble is still
					// popped at the end.
					if (!value.equals("")){
						//Check if this is not in the UIThread and do it
						if (Looper.getMainLooper().equals(Looper.myLooper())){
							//Safe to show progressDialog
							if (viewConfig.type.equals("PSLCollectionView")){
								// On the main thread the progress dialog for collection views is
								// shown directly; from another thread it is posted to the
								// activity's UI thread.
								viewMaker.showProgressDialog(true, "", viewMaker.fragment.getString(R.string.dialogs_progressDownloadingFeed));
							}
						}else{
							final ViewConfiguration tConfig = viewConfig;
							viewMaker.fragment.getActivity().runOnUiThread(new Runnable(){
							    public void run() {
									if (tConfig.type.equals("PSLCollectionView")){
										viewMaker.showProgressDialog(true, "", viewMaker.fragment.getString(R.string.dialogs_progressDownloadingFeed));
                                    }		
                            	}
                            });
						}
						
						viewMaker.feedMinion.downloadFeed(value, target, viewConfig, state);
					}else{
						Log.e(TAG, "Error - invalid dataUrl ["+value+"]");
					}
				}else{
					// No configuration matches the target, so it is taken to live in the screen
					// that opened this one. The event is appended to the eventsBundle list in the
					// fragment's dataPacket and set as this activity's result for the caller to
					// replay.
					FragmentActivity activity = viewMaker.fragment.getActivity();
					TemplateFragment tFrag = (TemplateFragment)viewMaker.fragment;
					
					if (tFrag.dataPacket == null)
						tFrag.dataPacket = new Intent();
					
                    // read over from extras to make sure it is added
					Bundle bundle = tFrag.dataPacket.getExtras();	
					// An existing list is read back so that events from earlier calls stay in the
					// packet.
					ArrayList<Event> events;
					
					if (bundle == null)
				    	events = new ArrayList<Event>();
					else
				    	events = (ArrayList<Event>)bundle.get("eventsBundle");
					
					events.add(event);
					
					tFrag.dataPacket.putExtra("eventsBundle", events);
					activity.setResult(Consts.Requests.REQUEST_RETURNING_PACKET, tFrag.dataPacket);
				}
			}else{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(value));
				viewMaker.fragment.startActivity(intent);
			}
		}
        
        // Popped on every path, including when the event has no url param.
        popEventBubble();
	}
	
	protected void loadViewEvent(Event event, final FeedContent itemData, String target, View targetView, ViewConfiguration viewConfiguration){
		// The view to load is named by viewid, or by url when viewid is absent.
		String targetViewId = event.params.get("viewid");
		
		if (targetViewId == null){
		    targetViewId = event.params.get("url");
		}
		
		//Check for ItemData binding for this viewid/URL string
	    if (itemData != null && itemData.strings.containsKey(targetViewId.replace("%", ""))){
	        // When the id, with % signs removed, is a key of the row's strings, the row's value is
	        // used as the view id.
	        targetViewId = itemData.strings.get(targetViewId.replace("%", ""));
	    }
	    
	    // opacity stays "" unless a cached template's default state binds it; "0" selects the
	    // transparent activity.
	    ViewConfiguration templateViewConfig = null;
	    String opacity = "";
	    
	    //Use the cached template's root configuration if available
		Template thisTemplate = viewMaker.fragment.application.cachedTemplates.get(targetViewId);
    	// A cached template lets the root configuration be used directly, both for the opacity
    	// check and to replace a subview without downloading.
    	if (thisTemplate != null){
    		templateViewConfig = thisTemplate.viewConfigurations.get(thisTemplate.rootIdentifier);
    		
    		if (templateViewConfig != null){
    			State defState = viewMaker.stateMinion.getChosenState(templateViewConfig, "default");
    			if (defState != null){
    				opacity = StateMinion.getNamedBinding("opacity", defState);
    			}
    		}
    	}
    	
    	// A root or empty target opens the view as a new activity. A lightBox presentationStyle
    	// gives the light-box activity, and any other style or none gives the regular or
    	// transparent one by opacity.
    	if (target.equals("") || target.equals(viewMaker.template.rootIdentifier)){
    		String style = event.params.get("presentationStyle");
			Intent intent;
            	
    		if (style != null){
    			if (style.equals("lightBox")){
                    intent = new Intent(viewMaker.fragment.getActivity(), LightBoxActivity.class);
                    intent.putExtra("lightBox", true);
                }else{
            		if (!opacity.equals("0")){
            			intent = new Intent(viewMaker.fragment.getActivity(), InfinityActivity.class);
                	}else{
                		intent = new Intent(viewMaker.fragment.getActivity(), TransparentInfinityActivity.class);      			
                	}
                }
            }else{
            	if (!opacity.equals("0")){
        			intent = new Intent(viewMaker.fragment.getActivity(), InfinityActivity.class);
            	}else{
            		intent = new Intent(viewMaker.fragment.getActivity(), TransparentInfinityActivity.class);      			
            	}
            }
    		
    		String optWidth = event.params.get("width");
    		String optHeight = event.params.get("height");
    		
    		// Width and height are passed only for light boxes and only when both are given.
    		if (optWidth != null && optHeight != null && "lightBox".equals(style)){
    			intent.putExtra("width", optWidth);
    			intent.putExtra("height", optHeight);
    		}
    		
			if (viewMaker.fragment.application.cachedTemplates.get(targetViewId) != null){
	        	intent.putExtra("viewId", targetViewId);
	        }else{
	        	intent.putExtra("viewIdDownload", targetViewId);
	        }
	        
	        if (itemData != null)
	        	intent.putExtra("itemDataBundle", itemData);
	        
	        String showOnce = event.params.get("showOnce");
	        // Only "1", in any case, switches showOnce on; "true" or "yes" count as off.
	        if (showOnce != null && Boolean.parseBoolean(showOnce.equalsIgnoreCase("1") ? "true" : "false")){
	            String tempTargetViewId = targetViewId;

            	if (targetViewId.startsWith("http://")){
	                Map<String, String> map = StaticUtils.splitQuery(targetViewId);
	                tempTargetViewId = map.get("viewid");
	            }
            	
            	SharedPreferences prefs = viewMaker.fragment.getActivity().getSharedPreferences("shownViews", Context.MODE_PRIVATE);
	            // The first showing records the key and opens the activity; later ones open
	            // nothing. The next bubble is popped either way.
	            if (!prefs.contains(tempTargetViewId)){
	                SharedPreferences.Editor editor = prefs.edit();
	                editor.putBoolean(tempTargetViewId, true);
	                editor.commit();

		    		viewMaker.fragment.startActivityForResult(intent, Consts.Requests.REQUEST_STARTING_ACTIVITY);
	            }
	        }else{
	        	viewMaker.fragment.startActivityForResult(intent, Consts.Requests.REQUEST_STARTING_ACTIVITY);
	        }
            
        	popEventBubble();
    	}else{
        	// A named target is resolved like elsewhere; when neither configuration map knows it
        	// and it has an underscore, the base name before the first underscore is used as the
        	// tag.
        	ViewConfiguration viewConfig = viewMaker.viewConfigurations.get(target);
        	
        	if (viewConfig == null)
            	viewConfig = viewMaker.uniqueConfigurations.get(target);
        	
        	if (viewConfig == null && target.contains("_")){
                target = target.split("_")[0];
        	}
        	
        	if (targetView == null)
        		targetView = viewMaker.rootView.findViewWithTag(target);
            
            // A target view found on this screen is replaced in place: at once from a cached
            // template, or after the template is downloaded.
            if (targetView != null && !target.equals(viewMaker.template.rootIdentifier)){
	        	if (templateViewConfig != null){
	            	//Replace view instantly
	            	viewMaker.replaceView(target, templateViewConfig, targetView, itemData);
	            	
	            	popEventBubble();
	            }else{
	            	// The target's measured size is sent with the template request. A view that
	            	// has not been measured yet reports 0.
	            	int width = targetView.getMeasuredWidth();
	            	int height = targetView.getMeasuredHeight();
	    
	            	ArrayList<Object> viewIds = new ArrayList<Object>();
	            	viewIds.add(targetViewId);
	            	viewIds.trimToSize();
	            	
	    			// The template id and target tag go into viewDownloadListeners rather than
	    			// being captured, and the callback reads them back by this.
	    			final String[] packet = {targetViewId, target};
	            	
	            	Listeners.TemplatesListener templatesListener = new Listeners.TemplatesListener(){
	    				@Override
	    				public void templatesLoaded(HashMap<String, Template> templates) {
	    					String[] packet = viewDownloadListeners.get(this);
	    					
	    					Template template = viewMaker.fragment.application.cachedTemplates.get(packet[0]);
				        	if (template != null){
				        		ViewConfiguration tVC = template.viewConfigurations.get(template.rootIdentifier);

				        		if (tVC != null){
				        			View targetView = viewMaker.rootView.findViewWithTag(packet[1]);
				        			
				        			//Replace view
				        			viewMaker.replaceView(packet[1], tVC, targetView, itemData);
				        		}
				        	}
			
	    					viewDownloadListeners.remove(this);
	    					popEventBubble();
	    				}
	
	    				@Override
	    				public void errored() {
	    					String[] packet = viewDownloadListeners.get(this);
	    					Log.e(TAG, "Errored downloading: " + packet[0]);
	    					viewDownloadListeners.remove(this);
	    	    			popEventBubble();
	    				}
	            	};
	            	
	            	viewDownloadListeners.put(templatesListener, packet);
	
	            	//Download view
	            	viewMaker.fragment.application.downloadTemplates(templatesListener, width, height, viewIds);
	            }
        	}else{
        		//Always launch as an Activity if it is not a subView...
                String style = event.params.get("presentationStyle");
                // Reached when the target view is not on screen or is the root; the view then
                // opens as an activity, as in the root branch.
                Intent intent;
                    
                if (style != null){
                    if (style.equals("lightBox")){
                        intent = new Intent(viewMaker.fragment.getActivity(), LightBoxActivity.class);
                        intent.putExtra("lightBox", true);
                    }else{
                        if (!opacity.equals("0")){
	        		        intent = new Intent(viewMaker.fragment.getActivity(), InfinityActivity.class);
	        	    	}else{
	        		        intent = new Intent(viewMaker.fragment.getActivity(), TransparentInfinityActivity.class);      			
	        	    	}
                    }
                }else{
                    if (!opacity.equals("0")){
		                intent = new Intent(viewMaker.fragment.getActivity(), InfinityActivity.class);
		    	    }else{
		                intent = new Intent(viewMaker.fragment.getActivity(), TransparentInfinityActivity.class);      			
		    	    }
                }
                
                String optWidth = event.params.get("width");
                String optHeight = event.params.get("height");
                
                if (optWidth != null && optHeight != null && "lightBox".equals(style)){
                    intent.putExtra("width", optWidth);
                    intent.putExtra("height", optHeight);
                }
                
                if (viewMaker.fragment.application.cachedTemplates.get(targetViewId) != null){
                    intent.putExtra("viewId", targetViewId);
                }else{
                    intent.putExtra("viewIdDownload", targetViewId);
                }
                
                if (itemData != null)
                    intent.putExtra("itemDataBundle", itemData);
                
	            String showOnce = event.params.get("showOnce");
	            if (showOnce != null && Boolean.parseBoolean(showOnce.equalsIgnoreCase("1") ? "true" : "false")){
	            	String tempTargetViewId = targetViewId;

	            	if (targetViewId.startsWith("http://")){
	            		Map<String, String> map = StaticUtils.splitQuery(targetViewId);
		                tempTargetViewId = map.get("viewid");
		            }
	            		
	                SharedPreferences prefs = viewMaker.fragment.getActivity().getSharedPreferences("shownViews", Context.MODE_PRIVATE);
	                if (!prefs.contains(tempTargetViewId)){
	                    SharedPreferences.Editor editor = prefs.edit();
	                    editor.putBoolean(tempTargetViewId, true);
	                    editor.commit();
	           
	        		    viewMaker.fragment.startActivityForResult(intent, Consts.Requests.REQUEST_STARTING_ACTIVITY);
	                }
	            }else{
	            	viewMaker.fragment.startActivityForResult(intent, Consts.Requests.REQUEST_STARTING_ACTIVITY);
	            }
            
	            popEventBubble();
        	}
        }
	}
	
	protected void removeViewEvent(View targetView){
		// The view is detached from its parent only when the parent is a ViewGroup; the next
		// bubble is popped in every case.
		if (targetView != null){
    		ViewParent parent = targetView.getParent();
    		if (parent instanceof ViewGroup){
    			ViewGroup parentView = (ViewGroup)parent;
    			
       			parentView.removeView(targetView);
    		}
    	}
		popEventBubble();
	}
	
	protected void openURLEvent(Event event, FeedContent itemData, View targetView, String target, String identifier){
		//If url starts with tel: then open with dialler...
	    String value = "";
	    
		if (event.params.containsKey("url")){
            value = event.params.get("url");

            if (value.contains("%") && itemData != null){
                ArrayList<String> bindings = TextParser.findPlaceholders(value, "%");
                for(String binder : bindings){
                    value = value.replace("%"+binder+"%", itemData.get(binder));
                }
            }
            
            if (URLUtil.isValidUrl(value)){
            	loadUrl(value, targetView, target);
            }else if (value.startsWith("tel:")){
			    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(value));
                viewMaker.fragment.startActivity(intent);
            }else{
                if (value.contains("@")){
                    if (viewMaker.fragment.application.isNetworkAvailable()){
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
		                        "mailto",value, null));
			        	viewMaker.fragment.startActivity(Intent.createChooser(intent, viewMaker.fragment.getString(R.string.feedback_sendEmail)));
			        }else{
	        			Toast.makeText(viewMaker.fragment.application, viewMaker.fragment.getString(R.string.errors_notAvailableOffline), Toast.LENGTH_SHORT).show();
	        		}
			    }else{
                    //Attempt  to cast to Int
                    try{
                        // Example: "42" jumps the reader to index 41, since pages in the param
                        // count from 1.
                        int pageNumber = Integer.parseInt(value);
                        
                        ReaderView readerView = null;
                        
                        // Unless the target is itself the reader component, the reader is found by
                        // the application's readerComponentId tag; a match that is not a
                        // ReaderView throws and the catch in doEvent skips the pop.
                        if (!target.equals(viewMaker.fragment.application.readerComponentId)){
	                    	View view = viewMaker.rootView.findViewWithTag(viewMaker.fragment.application.readerComponentId);
	                    	if (view != null)
	                    		readerView = (ReaderView)view;
	                    }else{
	                    	if (targetView != null)
	                    		readerView = (ReaderView)targetView;
	                    }
	                    
	                    if (readerView != null)
	                    	readerView.readerFragment.jumpToPage(0, pageNumber - 1);
                    }catch (NumberFormatException e){
                        if (!value.startsWith("http://")){
                            value = "http://"+value;
                            loadUrl(value, targetView, target);
                        }
                    }
				}
			}
		}
		
		popEventBubble();
	}
	
	protected void loadUrl(String value, View targetView, String target){
		try{
			// Offline shows a toast and loads nothing.
			if (viewMaker.fragment.application.isNetworkAvailable()){
				if (!target.equals("") && targetView != null){
	                // A PuzzleView loads the URL as a puzzle; the type checks below still run for
	                // it as well.
	                if (targetView instanceof PuzzleView){
                        PuzzleView puzzleView = (PuzzleView)targetView;
                        puzzleView.loadPuzzle(value);
	                }
	                
	                // A web view loads the URL in place, and a network image view fetches it
	                // through the shared Volley image loader. Any other target, or no target,
	                // opens the URL in an external app.
	                if (targetView instanceof InfinityWebView){
	                	InfinityWebView webView = (InfinityWebView)targetView;
	                    
						webView.loadUrl(value);
					}else if (targetView instanceof NetworkImageView){
					    NetworkImageView imageView = (NetworkImageView)targetView;
						imageView.setImageUrl(value, RequestQueueSingleton.getInstance().getImageLoader());	
					}else{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(value));
						viewMaker.fragment.startActivity(intent);
					}
				}else{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(value));
					viewMaker.fragment.startActivity(intent);
				}
			}else{
				Toast.makeText(viewMaker.fragment.application, viewMaker.fragment.getString(R.string.errors_notAvailableOffline), Toast.LENGTH_SHORT).show();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	protected void refreshEvent(View targetView, String target){
		//fetches the content of the targetView - don't re-generate it...
		if (targetView == null && target.contains("_")){
			// Example: a missing "list_2" is retried under its base tag "list".
			target = target.substring(0, target.indexOf("_"));
			targetView = viewMaker.rootView.findViewWithTag(target);
		}
		
        if (targetView != null){
            // A list is refreshed from its feed without rebuilding the screen. The template root
            // asks the remake listener to refresh, while other found views are left alone, and a
            // view that cannot be found at all makes the whole screen refresh.
            if (targetView instanceof RecyclerView){
            	FeedContent itemData = viewMaker.feedContent.get(target);
            	ViewConfiguration viewConfig = viewMaker.viewConfigurations.get(target);
            	
            	if (viewConfig == null){
	            	viewConfig = viewMaker.uniqueConfigurations.get(target);
            	}
            	
                //Simply update view with a refresh
                viewMaker.updateFeedContent(target, viewConfig, targetView, itemData);
            }else{
		    	if (target.equals(viewMaker.template.rootIdentifier)){
		    		viewMaker.remakeListener.refresh();
		    	}
            }
	    }else{
	    	//If can't find view, lets just ask to be refreshed
	    	viewMaker.remakeListener.refresh();   
	    }
	}
	
	protected void purchaseEvent(Event event, View targetView, FeedContent itemData, String identifier, String target){
        // The listener maps to the identifier of the view that started the purchase. Success
        // raises "On Purchase Success" on that view; both outcomes remove the listener and pop the
        // next bubble in finally.
        PS_Misc.PurchaseListener purchaseListener = new PS_Misc.PurchaseListener(){
        	@Override
			public void onPurchaseSuccess(){
				try{
					String id = purchaseListeners.get(this);
					
					if (viewMaker != null && viewMaker.rootView != null){
						View targetView = viewMaker.rootView.findViewWithTag(id);
						doEvents(targetView, "On Purchase Success");
					}
					
	                purchaseListeners.remove(this); 
	            }catch(Exception ex){
					ex.printStackTrace();
				}finally{
                	popEventBubble();
				}
			}

			@Override
			public void onPurchaseFail(){
				try{					
	                purchaseListeners.remove(this);  
	            }catch(Exception ex){
					ex.printStackTrace();
				}finally{
                	popEventBubble();
				}
			}
        };

        purchaseListeners.put(purchaseListener, identifier);
            
        //Product guid if not in itemData
        String productGuid = event.params.get("productId_android");
        // productId_android is preferred; productID is the fallback.
        if (productGuid == null)
           productGuid = event.params.get("productID");

        // A %key% product id is replaced from the row's strings when that key exists there, and
        // kept as written otherwise.
        if (productGuid.startsWith("%") && productGuid.endsWith("%")){
	        String key = productGuid.replace("%", "");
	        String tempValue = itemData.strings.get(key);
	        
	        if (tempValue != null)
	           productGuid = tempValue;
        }
        
        String productTypeStr = null;
        if (itemData != null)
    	   productTypeStr = itemData.strings.get("typeID");
        
        if (productTypeStr != null){
            // Rows with typeID "2" buy a single edition. Other type ids, or rows without one, buy
            // a subscription for the row's publication, or for the default publication when the
            // row's value is "".
            if (productTypeStr.equals("2")){
                String editionGuid;
                if (itemData != null){
       			    editionGuid = itemData.strings.get("editionguid");
                }else{
                	PS_Edition latest = viewMaker.fragment.application.getLatestEdition();
       			    editionGuid = latest.editionguid;
       		    }
                    
                viewMaker.fragment.application.mSubscriptionManager.requestSinglePurchase(viewMaker.fragment.getActivity(), productGuid, editionGuid, purchaseListener);
            }else{
           	    String publicationGuid = viewMaker.fragment.application.defaultPublication;

           	    if (itemData != null){
                   String itemPubGuid = itemData.get("publicationguid");
                   if (!itemPubGuid.equals(""))
                	   publicationGuid = itemPubGuid;
       		    }
                    
                viewMaker.fragment.application.mSubscriptionManager.requestSubscriptionPurchase(viewMaker.fragment.getActivity(), productGuid, publicationGuid, purchaseListener);
            }
        }else{
       	    String publicationGuid = viewMaker.fragment.application.defaultPublication;
       	   
            if (itemData != null){
                String itemPubGuid = itemData.get("publicationguid");
                if (!itemPubGuid.equals(""))
                    publicationGuid = itemPubGuid;
            }
            
            viewMaker.fragment.application.mSubscriptionManager.requestSubscriptionPurchase(viewMaker.fragment.getActivity(), productGuid, publicationGuid, purchaseListener);
        }
	}
	
	protected void launchReader(String pubGuid, String eguid, Bundle bundle){
		try{
			// With no access and no downloaded copy, an offline user gets a toast and the chain
			// continues. Online, the purchase popup opens with the edition guid appended when the
			// application supplies one, and the chain waits.
			if (!viewMaker.fragment.application.isAccessAllowed(pubGuid, eguid) && !viewMaker.downloadMinion.isDownloadedTarget(eguid)){
    			if (!viewMaker.fragment.application.isNetworkAvailable()){
                    Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_noBuyingOffline), Toast.LENGTH_SHORT).show();
		    		popEventBubble();
                }else{
                	String productGuid = viewMaker.fragment.application.getPopupView(pubGuid);
                    
                    if (StaticUtils.isNotEmptyOrNull(productGuid)){
                        openPopupView(productGuid+"&editionguid="+eguid);
                    }
                }
            }else{
            	// With access but offline, the reader opens only for an edition already
            	// downloaded.
            	if (!viewMaker.fragment.application.isNetworkAvailable() && !viewMaker.downloadMinion.isDownloadedTarget(eguid)){
            		Toast.makeText(viewMaker.fragment.getActivity(),viewMaker.fragment.getString(R.string.errors_notDownloaded), Toast.LENGTH_SHORT).show();
            	}else{
            		//reset page number - if currentpage exists
            		if (viewMaker.fragment.application.pageIndex.containsKey(pubGuid+"."+eguid))
            			viewMaker.fragment.application.pageIndex.put(pubGuid+"."+eguid, 0);
                
            		Intent intent;
            		// A configured reader view id selects the template-based reader activity;
            		// otherwise the built-in reader activity is used.
            		if (viewMaker.fragment.application.readerViewId != null){
            			intent = new Intent(viewMaker.fragment.getActivity(), InfinityReaderActivity.class);
                
            			//Check viewid, is it cached?
            			Template cachedTemplate = viewMaker.fragment.application.cachedTemplates.get(viewMaker.fragment.application.readerViewId);
            			if (cachedTemplate != null){
            				intent.putExtra("viewId", viewMaker.fragment.application.readerViewId);
            			}else if (viewMaker.fragment.application.isNetworkAvailable()){
            				String tempUrl = getViewUrl(viewMaker.fragment.application.readerViewId);
                        
            				// Only the viewid value is kept. Example: "…?viewid=abc&appid=x" gives
            				// "abc". getViewUrl appends further params, so an "&" follows the
            				// value in URLs it builds from a plain id.
            				if (tempUrl.startsWith("http://")){
            					String querystring = "viewid=";
            					int index = tempUrl.indexOf(querystring);
            					int index2 = tempUrl.indexOf("&", index+1);
	                        
            					tempUrl = tempUrl.substring(index+querystring.length(), index2);
            				}
                        
            				intent.putExtra("viewIdDownload", tempUrl);
            			}else{
            				Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_notAvailableOffline), Toast.LENGTH_SHORT).show();
            			}
            		}else{
            			intent = new Intent(viewMaker.fragment.getActivity(), V3_Reader_Activity.class);
            		}
                
            		intent.putExtra("readerBundle", bundle); 
                                
            		viewMaker.fragment.startActivity(intent);
            	}
            
            	popEventBubble();
            }
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
    protected void openPopupView(String url){
    	try{
			// The popup always opens as a light box and downloads its view from the given URL.
			Intent intent = new Intent(viewMaker.fragment.getActivity(), LightBoxActivity.class);
			intent.putExtra("lightBox", true);
			intent.putExtra("viewIdDownload", url);
			
			viewMaker.fragment.startActivityForResult(intent, Consts.Requests.REQUEST_STARTING_ACTIVITY);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	protected void downloadEvent(Event event, FeedContent itemData){
		if (viewMaker.fragment.application.isNetworkAvailable()){
            // The download identifier is the edition guid, or a %key% resolved from the row. Row
            // data supplies the other fields; without a row, only the publication param is set.
            String dId = event.params.get("downloadIdentifier");
            
            PS_Edition edition = new PS_Edition();
            edition.editionguid = dId;
            
            if (itemData != null){
                if (itemData.strings.containsKey(dId.replace("%", "")))
                    edition.editionguid = itemData.strings.get(dId.replace("%", ""));
                
                edition.date = itemData.get("editiondate");
                edition.name = itemData.get("editionname");
                edition.pages = itemData.get("pagecount");
                edition.pubguid = itemData.get("publicationguid");
                edition.pubName = itemData.get("publicationname");
                edition.url = itemData.get("imageurl");
            }else{
                edition.pubguid = event.params.get("publication");
            }
            
            // An edition missing any required field is replaced by the application's latest
            // edition when one exists.
            if (!verifyEdition(edition)){
            	//Fall back to the latest edition
            	PS_Edition latest = viewMaker.fragment.application.getLatestEdition();
                
                if (latest != null)
                	edition = latest;
            }
            
            if (verifyEdition(edition)){
            	try{   
                    // With access the edition downloads; without it the purchase popup opens for
                    // that edition. A NullPointerException in either path shows the no-download
                    // toast.
                    if (viewMaker.fragment.application.isAccessAllowed(edition.pubguid, edition.editionguid)){   
	                    viewMaker.downloadMinion.downloadManager.downloadEdition(edition, viewMaker.rootView.getContext());
                    }else{
                        String popupURL = viewMaker.fragment.application.getPopupView(edition.pubguid);
	                    if (StaticUtils.isNotEmptyOrNull(popupURL)){
	                        String productGuid = edition.editionguid;
	                        openPopupView(popupURL+"&editionguid="+productGuid);
	                    }
                    }
		        }catch(NullPointerException ex){
                    Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_noDownloadForEdition), Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_noDownloadForEdition), Toast.LENGTH_SHORT).show();
        	} 
		}else{
        	Toast.makeText(viewMaker.fragment.getActivity(), viewMaker.fragment.getString(R.string.errors_notAvailableOffline), Toast.LENGTH_SHORT).show();        		
		}
		
		// Popped on every path, including offline and failed verification.
		popEventBubble();
       }
	
	/**
	 * True only when guid, publication guid, name, publication name and date are all non-empty and
	 * pages is non-null; pages may be empty.
	 */
	protected boolean verifyEdition(PS_Edition edition){
		//Check we have enough information to proceed
		return StaticUtils.isNotEmptyOrNull(edition.editionguid) && StaticUtils.isNotEmptyOrNull(edition.pubguid) && StaticUtils.isNotEmptyOrNull(edition.name) && StaticUtils.isNotEmptyOrNull(edition.pubName) && StaticUtils.isNotEmptyOrNull(edition.date) && edition.pages != null;
	}
   
    protected void setProgressEvent(Event event, FeedContent itemData, String target){
        if (event.params.containsKey("downloadIdentifier")){
            String dId = event.params.get("downloadIdentifier");
            
            if (itemData != null){
        	    // A %key% identifier is resolved from the row's strings when that key exists
        	    // there.
        	    if (itemData.strings.containsKey(dId.replace("%", "")))
                    dId = itemData.strings.get(dId.replace("%", ""));
            }
        
            // The download minion supplies the current progress for this id, and the state minion
            // shows it on the target view.
            int progress = viewMaker.downloadMinion.getDownloadProgress(dId);
            viewMaker.stateMinion.updateProgressForView(target, progress);
        }
    }
    
    protected void doReaderEvents(ReaderView readerView, FeedContent itemData, Event action, View v){
	    try{
			// Each handled case pops the next bubble after acting; unknown actions stop the chain.
			switch (action.actionType){
				case "toggle dps mode":
					readerView.readerFragment.setDoublePaged(!readerView.readerFragment.isDoublePaged);
					
					popEventBubble();
					break;
				case "dps mode off":
					readerView.readerFragment.setDoublePaged(false);
					popEventBubble();
					break;
				case "dps mode on":
					readerView.readerFragment.setDoublePaged(true);
					popEventBubble();
					break;
				case "jump to page":
					// Page params count from 1 and are turned into 0-based indexes, and a missing
					// or "0" value stays 0. Example: page "5", pageGroup "2" calls jumpToPage(4,
					// 1).
					int pageNumber = 0;
					int pageGroupNumber = 0;
					
					String pageStr = action.params.get("page");
					if (pageStr != null)
						pageNumber = Integer.parseInt(pageStr);
	                
					String pageGroupStr = action.params.get("pageGroup");
	                if (pageGroupStr != null)
	                	pageGroupNumber = Integer.parseInt(pageGroupStr);
	                	
	                if (pageNumber != 0)
	                	pageNumber -= 1;
	                
	                if (pageGroupNumber != 0)
	                	pageGroupNumber -= 1;
	                
					readerView.readerFragment.jumpToPage(pageNumber, pageGroupNumber);
					
					popEventBubble();
					break;
				case "left":
					readerView.readerFragment.moveLeft();
					
					popEventBubble();
					break;
				case "right":
					readerView.readerFragment.moveRight();
					
					popEventBubble();
					break;
				case "up":
					readerView.readerFragment.moveUp();
					
					popEventBubble();
					break;
				case "down":
					readerView.readerFragment.moveDown();
					
					popEventBubble();
					break;
				case "tweet":
					try{
						String message = "";
						String originalMessageEscaped = StaticUtils.urlEncode(message);
				        if (originalMessageEscaped != null) {
				        	Intent i = new Intent(Intent.ACTION_VIEW);
				            i.setData(Uri.parse(originalMessageEscaped));
				            viewMaker.fragment.startActivity(i);    
				        }
					}catch(Exception ex){
						ex.printStackTrace();
					}finally{
						popEventBubble();
					}
					
					break;
				case "search":
					// Search and the reader menu are left to the reader fragment, and the menu
					// gets the source view.
					readerView.readerFragment.doSearch();
					
					popEventBubble();
					break;
				case "openReaderMenu":
					readerView.readerFragment.openReaderMenu(v);
					
					popEventBubble();
					break;
				case "showTutorial":
					readerView.readerFragment.toggleTutorial(true);

					popEventBubble();  
					break;
				default:
					break;
			}
	    }catch(Exception ex){
	    	ex.printStackTrace();
	    }
    }
	
    protected String getViewUrl(String viewId){
    	String url = "";
    	
    	try{	
			// A viewId starting with "http" is used as the whole URL. Anything else becomes a
			// get_sub_project request with viewid and appid. Any exception returns "".
			String baseURL = viewMaker.fragment.getString(R.string.dns_root) + "/API/get_sub_project.aspx"; 
			String potentialURL = baseURL + "?viewid=" + viewId + "&appid=" + viewMaker.fragment.getString(R.string.config_appId);
	
	        if (viewId != null){
	        	if (viewId.startsWith("http")){
	        		potentialURL = viewId;
	        	}
	        }
	        
		    // Width and height default to 0 when the URL has none.
		    if (!potentialURL.contains("width="))
	            potentialURL += "&width=0";
	        
		    if (!potentialURL.contains("height="))
		    	potentialURL += "&height=0";
		       
		    // For uuid, android and versionid: a missing param is appended. When present, its
		    // {ACCOUNT_ID}, {PACKAGE_NAME} or {VERSIONID} placeholder is filled instead. Example:
		    // "home" ends as
		    // "…?viewid=home&appid=…&width=0&height=0&uuid=…&android=…&versionid=…".
		    if (!potentialURL.contains("&uuid="))
		    	potentialURL += "&uuid=" + viewMaker.fragment.application.getAccountId();
		    else
		    	potentialURL = potentialURL.replace("{ACCOUNT_ID}", viewMaker.fragment.application.getAccountId());
		        
		    if (!potentialURL.contains("android="))
		        potentialURL +=  "&android=" +viewMaker.fragment.application.getPackageName() ;
		    else
		    	potentialURL = potentialURL.replace("{PACKAGE_NAME}", viewMaker.fragment.application.getPackageName());
		        
		    if (!potentialURL.contains("&versionid="))
		    	potentialURL += "&versionid=" + StaticUtils.getAppVersion(viewMaker.fragment.getActivity());
		    else
		    	potentialURL = potentialURL.replace("{VERSIONID}", StaticUtils.getAppVersion(viewMaker.fragment.getActivity()));
		            
	    	url = potentialURL;
	    }catch(Exception ex){
		     ex.printStackTrace();
		}
   	
    	return url;
	}

    //Get Event Param...
	public String getEventParam(ViewConfiguration viewConfiguration, String eventId, String paramName){
		// Returns the value of the first param with this exact name across the event type's
		// events, after parseEvent's rewrites. Returns "" when the configuration is null, has no
		// such events, or no event has the param.
		if (viewConfiguration != null){
		    try{
		    	ArrayList<Event> events = viewConfiguration.events.get(eventId);
		    	
		    	if (events != null && events.size() > 0){
		    		for (Event event : events){
			    		if (event.params != null){
			    			Set<Map.Entry<String, String>> entries = event.params.entrySet();
			    			
			    			for (Map.Entry<String, String> entry : entries){
			    				if (entry.getKey().equals(paramName))
			    					return entry.getValue();
			    			}
			    		}
		    		}
		    	}
		    }catch(Exception ex){
		    	ex.printStackTrace();
		    }
		}
		
		return "";
	}
	
	public void doRotation(){
		// Every stored rotation listener is called with the ViewMaker's current orientation, and
		// each finds its view again by tag.
		Set<Map.Entry<Listeners.ActivityRotationListener, String>> entries = rotationListeners.entrySet();
		
		for (Map.Entry<Listeners.ActivityRotationListener, String> entry : entries){
			Listeners.ActivityRotationListener listener = entry.getKey();
			listener.rotated(viewMaker.isPortrait);
		}
	}
	
	protected void confirmClearCache(){
		   try{
				// Yes clears the cache and then resumes the chain. No and cancel, through the
				// listener set below, resume it without clearing, so a dismissed dialog does not
				// leave the chain stopped.
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        switch (which){
				        	case DialogInterface.BUTTON_POSITIVE:
							    clearCache();
								
				        		popEventBubble();
				        		break;
				        	
				        	case DialogInterface.BUTTON_NEGATIVE:
				        		popEventBubble();
				        		break;
				        }
				    }
				};
				
				String title = viewMaker.fragment.getString(R.string.dialogs_clearCache_title);
				String message = viewMaker.fragment.getString(R.string.dialogs_clearCache_message);
				String yes = viewMaker.fragment.getString(R.string.str_yes);
				String no = viewMaker.fragment.getString(R.string.str_no);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(viewMaker.fragment.getActivity());
				builder.setTitle(title).setMessage(message).setPositiveButton(yes, dialogClickListener)
				    .setNegativeButton(no, dialogClickListener);
				
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						popEventBubble();
					}
				});
				
				builder.show();
		   }catch(Exception ex){
		     ex.printStackTrace();
		   }
	}
	
	protected void clearCache(){
		try{
			// Deletes the feeds and pdfs folders under the app's private files directory. An
			// exception in the first deletion skips the second.
			String cacheDir = viewMaker.fragment.getActivity().getFilesDir().getAbsolutePath().toString() + "/feeds";
			File directory = new File(cacheDir);
			
			StaticUtils.deleteRecursive(directory);
			
			cacheDir = viewMaker.fragment.getActivity().getFilesDir().getAbsolutePath().toString() + "/pdfs";
			directory = new File(cacheDir);
			
			StaticUtils.deleteRecursive(directory);
		}catch(Exception ex){
		     ex.printStackTrace();
		 }
	}
	   
	   protected void confirmDeleteEdition(final String editionGuid){
		   try{
				// Same pattern as confirmClearCache: yes deletes the edition and then resumes the
				// chain, while no and cancel only resume it.
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        switch (which){
				        	case DialogInterface.BUTTON_POSITIVE:
							    deleteEdition(editionGuid);
								
				        		popEventBubble();
				        		break;
				        	
				        	case DialogInterface.BUTTON_NEGATIVE:
				        		popEventBubble();
				        		break;
				        }
				    }
				};
				
				String title = viewMaker.fragment.getString(R.string.dialogs_deleteEdition_title);
				String message = viewMaker.fragment.getString(R.string.dialogs_deleteEdition_message);
				String yes = viewMaker.fragment.getString(R.string.str_yes);
				String no = viewMaker.fragment.getString(R.string.str_no);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(viewMaker.fragment.getActivity());
				builder.setTitle(title).setMessage(message).setPositiveButton(yes, dialogClickListener)
				    .setNegativeButton(no, dialogClickListener);
				
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						popEventBubble();
					}
				});
				
				builder.show();
		   }catch(Exception ex){
		     ex.printStackTrace();
		   }
	   }
	   
	   protected void deleteEdition(String editionGuid){
		   try{
			   // Deletion goes through the application's download manager; failures are only
			   // logged.
			   viewMaker.fragment.application.getDownloadManager().deleteEdition(editionGuid);
		   }catch(Exception ex){
		     ex.printStackTrace();
		   }
	   }
}
