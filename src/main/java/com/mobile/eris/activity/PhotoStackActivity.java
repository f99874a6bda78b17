/*
 * Shows a swipeable deck of profile photos using two recycled card views in a FrameLayout, with
 * like and dislike icons and ad cards mixed in for non-VIP users. Profiles live in one array:
 * bindCard fills a card with profiles[currentIndex] and advances the index, and every decision
 * acts on the User tagged on the top visible card. Drags, icon clicks and taps all go through
 * setDecision, which colours the icons, sends a like (task 63) and animates the top card away.
 * Pages (task 62) arrive in onPostExecute and are merged by accountId through mergeProfiles, which
 * also re-inserts ad placeholders. addCards must have run before getTopCard and its callers, since
 * they read both children of cardStack.
 */
package com.mobile.eris.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.erra.dating.app.R;
import com.mobile.eris.custom.Ads;
import com.mobile.eris.custom.ImageViewObserver;
import com.mopub.mobileads.MoPubView;

import app.anim.AdManager;
import app.api.mapper.ApiMapper;
import app.api.mapper.AppState;
import app.base.ui.BaseActivity;
import app.base.ui.PhotoStackAnimationListener;
import app.image.LayoutUtils;
import app.model.ServerResult;
import app.model.User;
import app.account.ui.ProfileGridAdapter;
import app.account.ui.SearchTask;
import app.network.RequestListener;
import app.support.CrashReporter;
import app.support.SessionManager;
import app.support.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class PhotoStackActivity extends BaseActivity implements RequestListener {
	
	public FrameLayout cardStack;
	
	/**
	 * Raw finger coordinates at ACTION_DOWN and the card's offset from them, so the card keeps its
	 * grab point while dragged.
	 */
	public float										touchDownX, touchDownY, touchOffsetX, touchOffsetY ;
	/**
	 * During ACTION_MOVE this briefly holds the raw horizontal drag in pixels, then becomes the
	 * card's rotation in degrees, clamped to -15..15; the icon clicks reset it to 0.
	 */
	public int											swipeDeltaX;
	/**
	 * dragged turns true once movement passes a third of cardSize; isTap turns false once it
	 * passes a tenth.
	 */
	public boolean										dragged,isTap;
	/**
	 * Static, so the count of answered likes carries across instances of this screen; setDecision
	 * sends a like only while it is below 20.
	 */
	public static int									voteCount;
	public ImageView yesIcon,noIcon;
	
	public MainActivity mainActivity=null;
	
   /**
    * Deck with ad placeholders (userId -1) mixed in for non-VIP users; mergeProfiles always
    * replaces it with a new array.
    */
   public User[] profiles;
   /**
    * Index of the next profile to bind into a recycled card, not of the one on screen; the visible
    * profile comes from the card's tag.
    */
   public int currentIndex=0;
   
   /**
    * pageNumber is pre-incremented in onPreExecute, so it holds the last page requested.
    */
   public int pageNumber=0,pageSize=50;
   
   /**
    * Placeholders sit at indices that are multiples of this value, and the ad view is rebuilt at
    * multiples of adInterval-4, which is 6.
    */
   public int adInterval=10;
   public Ads nativeAd=null;
   public MoPubView mopubView;
   
   /**
    * loadingMore marks a background page that should merge into the deck; loadingProfiles marks
    * any page request in flight.
    */
   public boolean loadingMore=false,loadingProfiles;
   public ImageView dummyView;
	
   /**
    * Decides a released drag from the rotation angle left in swipeDeltaX: below 5 is a dislike,
    * above 5 sends a like, exactly 5 does nothing. Example with cardSize 540: a 200 px rightward
    * drag gives 200*20/540 = 7, a like; a 200 px vertical drag leaves 0, a dislike.
    */
   public final void commitSwipe(boolean manual) {
    	if(manual) {
	        if(swipeDeltaX<5) {
	        	setDecision(false, true, false);
			} else if(swipeDeltaX>5) {
				setDecision(true, true, false);
			}
    	}
    }

    /**
     * Runs on release when movement stayed under a tenth of cardSize. It clears the icon colours
     * first; an ad placeholder is swiped away without a vote, and a profile that is not hidden
     * opens ProfileActivity with its id as an extra and the full User in the session cache under
     * "PERSON".
     */
    public final void openProfileIfTap() {
    	try {
	    	setDecision(null, false, false);
	    	User person=getCurrentProfile();
	    	
	    	if(person.userId!=null && person.userId.equals(-1L)) {
	    		setDecision(false, false, true);
	    	} else {
		    	if(!person.isHidden()) {
		    			Intent i = new Intent(getApplicationContext(), ProfileActivity.class);
	    				i.putExtra("PROFILE_ID", person.userId);
	            		SessionManager.getInstance().cache.put("PERSON", person);
		                startActivity(i);
		        }
	    	}
        } catch (Throwable t) {
			CrashReporter.instance.report(t, true);
		}
    }

    /**
     * Called on every drag move and before the swipe animation. The "selected" tag marks this card
     * for resetCard, and both cards become visible so the one underneath shows as this one moves.
     * With manual set, only the icon highlight follows the drag direction; nothing is sent.
     */
    public final void bringCardToFront(View v, boolean manual) {
    	v.setTag("selected");
    	v.bringToFront();
    	View card1=cardStack.getChildAt(0);
    	View card2=cardStack.getChildAt(1);
    	card1.setVisibility(View.VISIBLE);
    	card2.setVisibility(View.VISIBLE);
    	
    	if(manual) {
	        if(swipeDeltaX<0) {
	        	setDecision(false, false, false);
			} else if(swipeDeltaX>0) {
				setDecision(true, false, false);
			}
    	}
    }

    /**
     * Fills card v with profiles[currentIndex] and then advances currentIndex, so two calls fill
     * two cards with consecutive profiles. The User is stored as the tag of the name view, which
     * getCurrentProfile reads back.
     */
    public final void bindCard(View v) {
		if(profiles==null)return;
		try {
    		if(currentIndex<profiles.length) {
    			final User person=profiles[currentIndex];
				RelativeLayout layoutAd=v.findViewById(R.id.photo_ads_layout);
				RelativeLayout layoutContent=v.findViewById(R.id.photo_content_layout);
				TextView mainView=v.findViewById(R.id.user_profile_name);
				
		        mainView.setTag(person);
				// shouldShowAd runs first because it may build nativeAd for this very index, as at
				// index 30.
				if(shouldShowAd(person) && nativeAd!=null) {
					layoutAd.removeAllViews();
					layoutAd.addView(nativeAd);
					layoutAd.setVisibility(View.VISIBLE);
					layoutContent.setVisibility(View.GONE);
				} else {
					layoutContent.setVisibility(View.VISIBLE);
					layoutAd.setVisibility(View.GONE);
					
					ImageViewObserver userImage=v.findViewById(R.id.photo_stack_img);
					ImageView status=v.findViewById(R.id.imageViewStatus);
					ImageView imageViewVip=v.findViewById(R.id.imageVipMembership);
					TextView locationText=v.findViewById(R.id.textViewLocation);

					// maxAge equal to 1 selects the online icon; any other value the offline one.
					if (person.maxAge.equals(1)){
						status.setImageResource(R.drawable.icon_online);
					}else{
						status.setImageResource(R.drawable.icon_offline);
					}

					if(!person.isVip()) {
						imageViewVip.setVisibility(View.GONE);
					} else {
						imageViewVip.setVisibility(View.VISIBLE);
					}

					// Builds "city, country", or whichever of the two is present, then appends the
					// distance. Example: city Lyon, country France, distance 12 gives "Lyon,
					// France  12 km"; country France alone gives "France".
					String location = "";
					if (!StringUtils.isEmpty(person.city)) {
						location = person.city;
					}

					if (!StringUtils.isEmpty(person.country)) {
						if (!StringUtils.isEmpty(person.city)) {
							location = location + ", " + person.country;
						} else {
							location = person.country;
						}
					}

					if (person.distance != null){
						location = location + "  " + person.distance + " km";
					}
					locationText.setText(location);

					mainView.setText(StringUtils.formatName(person.token, person.age, person.isSelf()));

					mainActivity.appManager.requestHelper.gifLoader.loadPersonImage(person, "", userImage, "loadAsBitmap");
				}
				
    			currentIndex++;
    		}
    		
    		// load the next page when only a few cards are left
    		if(currentIndex>=(profiles.length-10) && !loadingProfiles && !loadingMore) {
    			// Paging stops once the deck is shorter than a page, e.g. 30 entries against
    			// pageSize 50; the length includes ad placeholders, so 50 fetched profiles count
    			// as 54 entries.
    			if((profiles.length>=pageSize)) {
    				// Both flags are set before the request so later bindCard calls start no
    				// second one, and onPostExecute merges instead of replacing.
    				loadingProfiles=true;
    				loadingMore=true;
    				mainActivity.appManager.requestHelper.executeTask(PhotoStackActivity.this, 62, false);
    			}
    		}
    	} catch (Exception e) {
			CrashReporter.instance.report(e,true);
		}
	}

    /**
     * value null clears both icons; true highlights yes and false highlights no, clearing the
     * other. commitChanges sends a like for true while voteCount is below 20 and clears the icons
     * for false. swipeCard animates the top card out with the slide-left animation either way, but
     * only while isMoreProfiles reports more cards.
     */
    public final void setDecision(Boolean value, boolean commitChanges, boolean swipeCard) {
    	if(value==null) {
        	setIconColor(yesIcon, R.color.black_opacity_transparent);
        	setIconColor(noIcon, R.color.black_opacity_transparent);
    	} else {
    		ImageView imgView=noIcon;
    		if(value) {
	        	setIconColor(yesIcon, R.color.material_colorPrimaryStart);
	        	imgView=noIcon;
			} else {
	        	setIconColor(noIcon, R.color.material_colorAccent);
		        imgView=yesIcon;
			}
    		setIconColor(imgView, R.color.black_opacity_transparent);
    		
    		if(commitChanges) {
    			if(value) {		
    				// Past 20 likes no request is sent and the yes highlight stays, since
    				// onPostExecute clears it only after an answered like.
    				if (voteCount < 20){
    					mainActivity.appManager.requestHelper.executeTask(PhotoStackActivity.this, 63, false);
    				} 
    			}else{
    				setDecision(null, false, false);
    			}
	    	}
    		
    		if(swipeCard) {
    			if(isMoreProfiles()) {
    				View view=getTopCard();
    				if(view!=null) {
    					// Marks the top card for recycling and shows the card underneath before
    					// the animation starts.
    					bringCardToFront(view, false); 
    			        Animation animate = AnimationUtils.loadAnimation(view.getContext(), R.anim.slide_left_animation);
    			        animate.setAnimationListener(new PhotoStackAnimationListener(this, view));
    			        view.startAnimation(animate);
    				}
    			}
    		}
    	}    	
	}

    /**
     * True while the top card's profile is not the deck's last entry, compared by userId; false
     * too when no card, profile or userId is present. On the last card the icon highlight is
     * cleared one second later on the UI thread, so the final decision stays visible briefly.
     */
    public final boolean isMoreProfiles() {
    	final User uiCurrentPerson=getCurrentProfile();
    	if(profiles!=null && uiCurrentPerson!=null && uiCurrentPerson.userId!=null) {
    		if(profiles.length>0) {
    			boolean moreCards=!uiCurrentPerson.userId.equals(profiles[profiles.length-1].userId);
    			if(!moreCards) {
    		    	new Handler().postDelayed(new Runnable() {
		    		   @Override
		    		   public void run() {
			    			runOnUiThread(new Runnable() {
			    				@Override
			    		   		public void run() {
			    					try {
				    					setDecision(null, false, false);
			        				} catch (Exception e) {
			        					CrashReporter.instance.report(e,true);
			    					}
			    				}
			    			});
		    		   }
		    		}, 1000);
    		    	
    			}
    			
    			return moreCards;
    		} else {
    			return false;
    		}
    	} else {
    		return false;
    	}
    }

    /**
     * Only a card tagged by bringCardToFront is recycled: it returns to rest, is hidden so
     * getTopCard picks the other card, and is bound with the next profile.
     */
    public final void resetCard(View v) {
    	if(v.getTag()!=null) {
	    	v.setTag(null);
			v.setRotation(0);
			v.setX(0);
			v.setY(0);
			
	    	v.setVisibility(View.GONE);
	    	bindCard(v);
    	}
	}
    
    /**
     * Builds the two cards once, when a deck exists and the stack is empty; onPostExecute empties
     * the stack before replacing the deck.
     */
    public final void addCards() {
    	if(profiles!=null) {
	    	if(cardStack.getChildCount()==0) {
	    		Point screenSize=LayoutUtils.getScreenSize(getApplicationContext());
	    		// Thresholds scale with half the screen width. Example: a 1080 px wide screen
	    		// gives cardSize 540, a drag threshold of 180 px and a tap limit of 54 px.
	    		final int cardSize=(screenSize.x/2);
	    		 
	    	    View.OnTouchListener touchListener=new View.OnTouchListener() { 
	    	        @Override
	    	        public boolean onTouch(View v, MotionEvent event) {
	    		        try {
	    			        // No touches are handled on the last card or when no card shows a
	    			        // profile.
	    			        if(!isMoreProfiles()) {
	    			        	return false;
	    			        }
	    			        
	    			        switch (event.getAction()) {
	    		            case MotionEvent.ACTION_DOWN:     
	    		            	touchDownX = event.getRawX();
	    		            	touchDownY = event.getRawY();
	    		            	touchOffsetX=v.getX() - event.getRawX();
	    		            	touchOffsetY=v.getY() - event.getRawY();
	    		            	
	    		            	dragged=false;
	    		            	isTap=true;
	    		            	swipeDeltaX=0;
	    		                return true;
	    		            case MotionEvent.ACTION_UP:            		            			
	    		            	// A drag is committed and the dragged card recycled; a shorter
	    		            	// movement snaps the card back and clears its tag so resetCard
	    		            	// skips it.
	    		            	if(dragged) {
	    		            		commitSwipe(true);
	    								
	    		            		updateBottomLayout();
	    		            	} else {
	    		            		v.setTag(null);
	    		            		v.setRotation(0);
	    		            		v.setX(0);
	    		            		v.setY(0);
	    		            	}
	    		            	
	    		            	// A tap can follow the snap-back, since isTap turns false only
	    		            	// past a tenth of cardSize.
	    		            	if(isTap) {
	    		            		openProfileIfTap();
	    		            	}
	    		                return true;
		            		case MotionEvent.ACTION_MOVE:  
	    		            	// This local shadows the field: the field first receives the raw
	    		            	// pixel delta and is converted to degrees below.
	    		            	int swipeDeltaX=Math.round((float)event.getRawX() - touchDownX);
	    		            	int swipeDeltaY=Math.round((float)event.getRawY() - touchDownY);
	    		            		            	
	    		            	PhotoStackActivity.this.swipeDeltaX=swipeDeltaX;
	    		            	// Once set, dragged stays true until the next ACTION_DOWN, even if
	    		            	// the finger returns.
	    		            	if(dragged==false) {
			    		            	if(Math.abs(swipeDeltaX)>(cardSize/3) || Math.abs(swipeDeltaY)>(cardSize/3)) {
			        		            	dragged=true;
			    		            	}
	    		            	}
	    		            	
	    		            	if(Math.abs(swipeDeltaX)>(cardSize/10) || Math.abs(swipeDeltaY)>(cardSize/10)) {
	    		            		isTap=false;
	    		            	}
	    		            	
	    		            	bringCardToFront(v, true);
	    		            	// scale the horizontal drag into a rotation angle
	    		            	int max=15;
	    		            	if(PhotoStackActivity.this.swipeDeltaX!=0) {
	    		            		// Integer arithmetic: with cardSize 540, a 300 px drag gives
	    		            		// 300*20/540 = 11 degrees and a 600 px drag gives 22, clamped
	    		            		// to 15 below.
	    		            		PhotoStackActivity.this.swipeDeltaX=PhotoStackActivity.this.swipeDeltaX*20/cardSize;
	    		            	}
	    		            	if(PhotoStackActivity.this.swipeDeltaX>max) PhotoStackActivity.this.swipeDeltaX=max;
	    		            	if(PhotoStackActivity.this.swipeDeltaX<-max) PhotoStackActivity.this.swipeDeltaX=-max;
	    		            	
	    		            	float raw_x=event.getRawX() + touchOffsetX;
	    		            			float raw_y=event.getRawY() + touchOffsetY;
	    		            	
	    		            	v.setRotation(PhotoStackActivity.this.swipeDeltaX);
	    		            	v.setX(raw_x);
	    		            	v.setY(raw_y);
		            	        return true;
	    			        }
	    		        } catch (Throwable t) {
	    	    			CrashReporter.instance.report(t, true);
	    	    			return true;
	    				}
	    		        // Other actions such as ACTION_CANCEL are not consumed and leave the card
	    		        // where it is.
	    		        return false;
	    	        }
	    	    }; 
	    	    
	    	    View v1 = getViewFromLayout(R.layout.photo_stack_item, null);
	    	    View v2 = getViewFromLayout(R.layout.photo_stack_item, null);
	            
	    	    v1.setOnTouchListener(touchListener);
	    	    v2.setOnTouchListener(touchListener);		
	    		
	    		// Binding order gives v1 profile 0 and v2 profile 1, leaving currentIndex at 2.
	    		bindCard(v1);
	    		bindCard(v2);
	    		
	    		// v2 is added last and lies above v1, but starts hidden, so getTopCard returns v1.
	    		v2.setVisibility(View.GONE);
	            
	            cardStack.addView(v1);
	            cardStack.addView(v2);
	    	}
    	}
	}
    
    /**
     * Called by bindCard before currentIndex advances, so the index is that of the person being
     * bound. For non-VIP users it builds a fresh Ads view at every multiple of 6 and returns true
     * only at a multiple of 10 holding a placeholder. Example: index 6 builds the view shown at
     * 10; index 30 builds and shows in one call.
     */
    public final boolean shouldShowAd(User person) {
    	if(!AppState.instance.cache.isVip()) {
	    	if(currentIndex>0) {
	    		if((currentIndex%(adInterval-4))==0) {   // prepare the ad view a few cards before its slot
	    			nativeAd=new Ads(PhotoStackActivity.this, "photo", -1);
	    	  		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    			params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
	    			nativeAd.setLayoutParams(params);
	    		}
	    		if((currentIndex%adInterval)==0 && person.userId!=null && person.userId.equals(-1L)) {   
	    			return true;
	    		}
	    	}
    	}
    	return false;
    }
 
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			// 17 is the request code passed to SearchSettingsActivity in onCreate.
			if (requestCode == 17 && resultCode == Activity.RESULT_OK) {
				if(data!=null && data.getExtras()!=null && "ok".equals(data.getExtras().getString("searchResult"))) {
					AppState.instance.ready=false;
					// loadingMore false makes onPostExecute replace the deck, and pageNumber -1
					// makes the pre-increment in onPreExecute request page 0.
					loadingMore=false;
					pageNumber=-1;
					pageSize=50;
					mainActivity.appManager.requestHelper.executeTask(PhotoStackActivity.this, 62, true);
				}
			}
		} catch (Exception e) {
			CrashReporter.instance.report(e,true);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    try {
		    setContentView(R.layout.activity_photo_stack);
		    
		    // Requests and image loading go through this session-held MainActivity, so it must be
		    // set before this screen opens.
		    mainActivity=SessionManager.getInstance().activity;
		    
	        Toolbar mToolbar = findViewById(R.id.photo_stack_toolbar);
		    mToolbar.setTitle("");
		    setSupportActionBar(mToolbar);
	        if (getSupportActionBar() != null) {
	            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	            getSupportActionBar().setDisplayShowHomeEnabled(true);
	        }
	        

	        cardStack = findViewById(R.id.photo_stack_frame);
	        
	        yesIcon=findViewById(R.id.icon_photo_stack_yes);
	        noIcon=findViewById(R.id.icon_photo_stack_no);
	        final ImageView heartIcon=findViewById(R.id.icon_photo_stack_heart);
	        final ImageView noIconBack=findViewById(R.id.icon_photo_stack_no_back);
	        
	        // swipeDeltaX is cleared so a leftover drag angle has no effect; the yes and heart
	        // icons like and send, the two no icons dislike and swipe without a request.
	        yesIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			        try {
						swipeDeltaX=0;
						setDecision(true, true, true);
	    			} catch (Throwable t) {
	    				CrashReporter.instance.report(t, true);
					}
				}
			});
	        heartIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			        try {
						swipeDeltaX=0;
						
						setDecision(true, true, true);
	    			} catch (Throwable t) {
	    				CrashReporter.instance.report(t, true);
					}
				}
			});
	        noIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			        try {
						swipeDeltaX=0;
						
						setDecision(false, false, true);
	    			} catch (Throwable t) {
	    				CrashReporter.instance.report(t, true);
					}
				}
			});
	        noIconBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			        try {
						swipeDeltaX=0;
						
						setDecision(false, false, true);
	    			} catch (Throwable t) {
	    				CrashReporter.instance.report(t, true);
					}
				}
			});

	        dummyView=new ImageView(PhotoStackActivity.this);
	        dummyView.setVisibility(View.GONE);
	        
	        
	        AppState.instance.ready=true;
	        
	        // mergeProfiles always assigns a new array, so profiles is non-null here; an empty
	        // cache gives length 0 and requests page 1, since pageNumber starts at 0.
	        mergeProfiles((Object[]) SessionManager.getInstance().cache.get("ALL_PEOPLE"));
	        if(profiles==null || profiles.length==0) {
	        	mainActivity.appManager.requestHelper.executeTask(PhotoStackActivity.this, 62, true);
	        } else {
	        	addCards();
	        }
	        
		     findViewById(R.id.photo_stack_settings_icon).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(getApplicationContext(), SearchSettingsActivity.class);
                		i.putExtra("searchType", "photoStack");
                        startActivityForResult(i,17);
					}
				});
	    
	    } catch (Throwable t) {
			CrashReporter.instance.report(t, true);
		}
	}

	/**
	 * Builds the request URL for a task id; null comes back when there is no query or no current
	 * profile.
	 */
	@Override
	public String onPreExecute(MainActivity activity, int WID, Object... args) {		
		String url=null;

		if(WID==62) {
			loadingProfiles=true;

			url=SearchTask.buildQueryString(null, null);
			if(url!=null) {
				// The deck asks only for profiles with photos, whatever the saved search says.
				url=url.replace("hasPhoto=false", "hasPhoto=true");
				// Example: pageNumber 0 and pageSize 50 produce "...&page=1&recordCount=50".
				url=StringUtils.getString(R.string.server_photo_loadstack)+"?"+url+"&searchType=0&page="+(++pageNumber)+"&recordCount="+(pageSize);
			}
		} else if(WID==63) {
			User profile=getCurrentProfile();
			if(profile!=null) {
				url=StringUtils.getString(R.string.server_vote_dolikedislike)+"?profileId="+profile.userId+"&type=PI&typeId="+profile.accountId+"&value=L"+"&source=photoStack";
			}
		}
		
    	return url;
	}
	
	@Override
	public void onPostExecute(MainActivity activity, int WID, ServerResult result) {
        try {
			if(WID==62) { 
	    		if(result.success) {
	    			User[] newList=ApiMapper.parseProfiles(result.response);
    				if(newList!=null && newList.length>0) {
						// A page from a background load is merged into the deck. Any other
						// non-empty page replaces the deck entirely: profiles is cleared so
						// mergeProfiles keeps nothing old, and currentIndex starts over.
						if(loadingMore) {
							mergeProfiles(newList);
						} else {
						currentIndex=0;
						if(cardStack!=null) {
							cardStack.removeAllViews();
						}
				        
						profiles=null;
						mergeProfiles(newList);
				        
				        addCards();
						}
				        
				        loadingMore=false;
    				} else {
    					// An empty background page shows no toast and leaves loadingMore set, so
    					// bindCard asks for no further pages; a failed result leaves it set as
    					// well.
    					if(!loadingMore) {
	                		showToast(StringUtils.getString(R.string.general_list_norecord));
    					}
    				}
				}
	    		// loadingProfiles is cleared for every page result, successful or not.
	    		loadingProfiles=false;
	        } else if(WID==63) { 
	        	// Counts only likes the server answered, then clears the icon highlight.
	        	voteCount++;
				setDecision(null, false, false);
			}
		} catch (Exception e) {
			CrashReporter.instance.report(e,true);
		}
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds profiles from the current deck plus parray, keeping order and skipping any new
     * entry whose accountId is already present; entries with a null accountId are skipped on both
     * sides. currentIndex is moved to just after the entry that was at currentIndex before the
     * merge.
     */
    public final void mergeProfiles(Object[] parray) {
    	List<User> mergeList=new ArrayList<>();
    	
    	Long uiCurrentId=0L;
    	if(profiles!=null) {
    		for(User p : profiles) {
    			// Header rows (ProfileGridAdapter.headerId) are dropped from the old deck.
    			if(p.accountId!=null && !ProfileGridAdapter.headerId.equals(p.accountId)) {
    				mergeList.add(p);
    			}
    		}
    		if(currentIndex<profiles.length) {
    			uiCurrentId=profiles[currentIndex].accountId;
    		}
    	}
    	if(parray!=null) {
	    	for(Object obj : parray) {
	    		User p=(User) obj;
	    		if(p.accountId!=null) {
		    		boolean found=false;
		    		// Linear search per new entry, so a merge costs old size times new size
		    		// comparisons.
		    		for(User p2 : mergeList) {
		    			if(p.accountId.equals(p2.accountId)) {
		    				found=true;
		    				break;
		    			}
		    		}
		    		if(found==false) {
		    			mergeList.add(p);
		    		}
	    		}
	    	}
    	}
    	
    	if(!AppState.instance.cache.isVip()) {
    		// an entry with id -1 is a placeholder for an ad card
    		for(int i=0,size=mergeList.size();i<size;i++) {
    			// size is fixed before the loop, so with 25 profiles placeholders go in at 10 and
    			// 20, giving 27 entries with nine profiles between placeholders.
    			if(i>0 && (i%adInterval)==0) {   
					User ad=new User();
					ad.userId=-1L;
					mergeList.add(i, ad);
    			}
    		}
    	}
    	
    	profiles=new User[mergeList.size()];
    	int k=0;
    	for(User p : mergeList) {
    		// Skipping a match in the last slot keeps currentIndex inside the array.
    		if(uiCurrentId!=null && uiCurrentId.equals(p.accountId) && k<(mergeList.size()-1)) {
    			currentIndex=k+1;
    		}
    		profiles[k++]=p;
    	}
    }

    /**
     * After a committed drag it recycles the dragged card, then checks the new top card. A
     * placeholder hides the bottom buttons and, if its ad layout holds an Ads view that is GONE,
     * is swiped away at once; any other profile shows the buttons again.
     */
    public final void updateBottomLayout() {
    	View card1=cardStack.getChildAt(0);
    	View card2=cardStack.getChildAt(1);
		
		resetCard(card1);
		resetCard(card2);
		
    	User person=getCurrentProfile();
    	View topView=getTopCard();

		if(person!=null && person.userId!=null && person.userId.equals(-1L)) {
	    	findViewById(R.id.photo_stack_bottom_layout).setVisibility(View.GONE);
	    	
			if(topView!=null) {
				RelativeLayout layoutAd=topView.findViewById(R.id.photo_ads_layout);
				if(layoutAd.getChildCount()>0 && layoutAd.getChildAt(0) instanceof Ads && layoutAd.getChildAt(0).getVisibility()==View.GONE) {
					setDecision(false, false, true);
				}
			}
			
    	} else {
        	findViewById(R.id.photo_stack_bottom_layout).setVisibility(View.VISIBLE);
    	}
	}
    
	@Override
	public void finish() {
		super.finish();
		// Releases the MoPub banner view when the screen closes.
		AdManager.destroyBanner(mopubView);
	}
	
	/**
	 * The icon's background must be a GradientDrawable, since it is cast without a check.
	 */
	public final void setIconColor(ImageView icon, int colorId) {
		GradientDrawable drawable=(GradientDrawable) icon.getBackground();
		drawable.setColor(getResources().getColor(colorId));
	}
	
	/**
	 * Reads the User that bindCard stored as the name view's tag on the top card; null when no
	 * card is visible.
	 */
	public final User getCurrentProfile() {
		View v=getTopCard();
		
		User person=null;
		if(v!=null) {
			person=(User) v.findViewById(R.id.user_profile_name).getTag();
		}
		
		return person;
	}
	
	/**
	 * Returns child 1 if visible, else child 0 if visible, else null; child 1 is drawn above child
	 * 0. Expects both cards to exist, as after addCards.
	 */
	public final View getTopCard() {
		View card1=cardStack.getChildAt(0);
    	View card2=cardStack.getChildAt(1);
    	
    	View topView=null;
    	if(card1.getVisibility()==View.VISIBLE) {
    		topView=card1;
    	}
    	if(card2.getVisibility()==View.VISIBLE) {
    		topView=card2;
    	}
    	
    	return topView;
	}

}
