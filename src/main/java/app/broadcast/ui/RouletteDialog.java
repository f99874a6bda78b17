/*
 * Runs a roulette mini-game inside a live broadcast: a player spins a 37-slot wheel a limited
 * number of times to hit four target numbers, each tied to a randomly picked gift, and landing on
 * 0 when it is not a target ends the round as a loss. show() parses the round from r_* tagged
 * markup and builds or reuses the dialog views. With stage S it arms the spin button for the local
 * player; otherwise it replays the received spin at once. spin() animates the wheel, maps the
 * final angle to a slot and updates the shared RouletteState through advanceTrial(),
 * endWithLoss(), showResult() and updateSpinButton(). When needsReport is set, saveState() sends
 * that state to the room. At the end the player can send the won gifts at half price; they are
 * queued on pendingGifts and popped by sendNextGift().
 */
package app.broadcast.ui;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;

import app.api.mapper.AppState;
import app.chat.photo.StickerStore;
import app.broadcast.gifts.GiftPanel;
import app.image.ImageLoader;
import app.image.LayoutUtils;
import app.model.ChatItem;
import app.model.GiftItem;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.SessionManager;
import app.support.StringUtils;

import com.erra.dating.app.R;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;

import pl.droidsonroids.gif.GifImageView;

/**
 * Holds one round at a time: views, state and flags are fields reassigned by each show() call, so
 * listeners created earlier read whichever round is current when they fire.
 */
public class RouletteDialog {
	
	public LiveVideoBroadcastActivity activity;
	public AlertDialog dialog;
	public View dialogView;
	public ImageView wheelImage;
	public TextView resultText;
	public TextView success1Label;
	public TextView success2Label;
	public TextView success3Label;
	public TextView success4Label;
	public TextView trialsLeft;
	public TextView currentTrial;
	public TextView successCount;
	public AppCompatButton spinButton;
	/**
	 * True only on the device that received stage S; it shows the spin button and gives it click
	 * handlers, while other devices only replay spins.
	 */
	public boolean canSpin;
	/**
	 * Set for a local round whose incoming item belongs to another user; each spin() then sends
	 * the state through saveState().
	 */
	public boolean needsReport;
	/**
	 * State of the current round, replaced by each show() call and changed in place by the spin
	 * callbacks.
	 */
	public RouletteState state;
	/**
	 * Identifies a round: a local player stamps it with the current time, and a viewer copies it
	 * from the markup so later updates of the same round reuse the open views.
	 */
	public String sessionId = null;

	/** Numbers of the wheel slots, in slot order. */
	public static final String[] wheelOrder = {
		"32", "15", "19", "4", "21", "2", "25", "17", "34", "6",
		"27", "13", "36", "11", "30", "8", "23", "10", "5", "24",
		"16", "33", "1", "20", "14", "31", "9", "22", "18", "29",
		"7", "28", "12", "35", "3", "26", "0"
	};
	
	/**
	 * Half-price copies of the won gifts, filled on the send-gift click and reduced by one on each
	 * sendNextGift() call.
	 */
	public Stack<GiftItem> pendingGifts = null;
	
	/**
	 * Round state in the same shape as the r_* markup; expectedN, successN, coinsN, giftN and
	 * giftUrlN with the same N describe one gift slot, and giftN is set only when parseState()
	 * picks that gift itself.
	 */
	public class RouletteState {
		public Integer trialCount;
		public Integer currentTrialValue;
		public Integer degree;
		public Integer degreeOld;
		public Integer expected1;
		public Integer expected2;
		public Integer expected3;
		public Integer expected4;
		public boolean failed;
		public Integer success1;
		public Integer success2;
		public Integer success3;
		public Integer success4;
		public Integer successCountValue;
		public Integer coins1;
		public Integer coins2;
		public Integer coins3;
		public Integer coins4;
		public String stage;
		public GiftItem gift1;
		public GiftItem gift2;
		public GiftItem gift3;
		public GiftItem gift4;
		public String giftUrl1;
		public String giftUrl2;
		public String giftUrl3;
		public String giftUrl4;
	}


	public RouletteDialog(LiveVideoBroadcastActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Handles every roulette update: parses roulettePart, decides whether this device plays or
	 * only watches, rebuilds the views for a new round or keeps them for the same session, then
	 * spins or arms the button and shows the dialog if needed; exceptions are reported, not
	 * thrown.
	 */
	public void show(final ChatItem item, final String roulettePart) {
		try {
			canSpin = false;
			// Both flags are reset on every call and only stage S sets them again, so a viewer
			// never re-sends the state.
			needsReport = false;
			// The roulette icon wrapper is hidden while a round is open; its visibility also
			// decides below whether a hidden dialog is shown again.
			final View toggleViewA = activity.findViewById(R.id.broadcast_roulette_icon_wrapper);
			state = parseState(roulettePart);
			String stage = state.stage;
			if ("S".equals(stage)) {
				canSpin = true;
				// A fresh time-based id marks a new local round; saveState() sends it so viewers
				// can tell this round from others.
				sessionId = String.valueOf(DateUtils.currentTimeMillis());
				// Compared before item.userId is overwritten below, so needsReport reflects the
				// item as it arrived.
				if (!AppState.instance.cache.userId.equals(item.userId)) {
					needsReport = true;
				}
				// Overwrites the item with values from the cached user, so the header text, avatar
				// request and profile click below use that cached data.
				item.name = AppState.instance.cache.token;
				item.title = AppState.instance.cache.city;
				item.subtitle = AppState.instance.cache.countryCode;
				item.url = String.valueOf(AppState.instance.cache.age);
				item.avatar = String.valueOf(AppState.instance.cache.sex);
				item.replyId = AppState.instance.cache.accountId;
				item.threadId = AppState.instance.cache.profileId;
				item.userId = AppState.instance.cache.userId;
			}
			String partSessionId = LayoutUtils.extractBetweenMarkers(roulettePart, "<r_sessionId>");
			// Views are rebuilt for a local round, for markup without r_sessionId, or for an id
			// other than the stored one; a repeat of the stored id skips straight to the spin and
			// reuses the open views.
			if (canSpin || StringUtils.isEmpty(partSessionId) || !partSessionId.equals(sessionId)) {
				if (!canSpin) {
					sessionId = partSessionId;
				}
				if (dialog != null)
					dialog.dismiss();
				// Clearing the field makes the check further down always create a new dialog for
				// the rebuilt view.
				dialog = null;
				toggleViewA.setVisibility(View.GONE);
				// Inflated without a parent; AlertDialog.Builder.setView attaches it when the
				// dialog is created.
				dialogView = activity.getLayoutInflater().inflate(R.layout.broadcast_roulette, null);
				wheelImage = dialogView.findViewById(R.id.broadcast_roulette_wheel);
				spinButton = dialogView.findViewById(R.id.broadcast_roulette_startspin);
				resultText = dialogView.findViewById(R.id.broadcast_roulette_result);
				final ImageView profileImage = dialogView.findViewById(R.id.broadcast_roulette_profile_image);
				final GifImageView gift1View = dialogView.findViewById(R.id.broadcast_roulette_gift1);
				final GifImageView gift2View = dialogView.findViewById(R.id.broadcast_roulette_gift2);
				final GifImageView gift3View = dialogView.findViewById(R.id.broadcast_roulette_gift3);
				final GifImageView gift4View = dialogView.findViewById(R.id.broadcast_roulette_gift4);
				final TextView expected1View = dialogView.findViewById(R.id.broadcast_roulette_expected1);
				final TextView expected2View = dialogView.findViewById(R.id.broadcast_roulette_expected2);
	            final TextView expected3View = dialogView.findViewById(R.id.broadcast_roulette_expected3);
	            final TextView expected4View = dialogView.findViewById(R.id.broadcast_roulette_expected4);
	            final TextView coins1View = dialogView.findViewById(R.id.broadcast_roulette_coins1);
	            final TextView coins2View = dialogView.findViewById(R.id.broadcast_roulette_coins2);
	            final TextView coins3View = dialogView.findViewById(R.id.broadcast_roulette_coins3);
	            final TextView coins4View = dialogView.findViewById(R.id.broadcast_roulette_coins4);
	            success1Label = dialogView.findViewById(R.id.broadcast_roulette_success1);
	            success2Label = dialogView.findViewById(R.id.broadcast_roulette_success2);
	            success3Label = dialogView.findViewById(R.id.broadcast_roulette_success3);
	            success4Label = dialogView.findViewById(R.id.broadcast_roulette_success4);
	            TextView profileName = dialogView.findViewById(R.id.broadcast_roulette_profile_name);
	            TextView profileInfo = dialogView.findViewById(R.id.broadcast_roulette_profile_info);
	            trialsLeft = dialogView.findViewById(R.id.broadcast_roulette_trials);
	            currentTrial = dialogView.findViewById(R.id.broadcast_roulette_current_trial);
	            successCount = dialogView.findViewById(R.id.broadcast_roulette_success);
	             
				String infoLocation = "";
				// Keeps the part of title before its first comma, shortened to 7 characters, and
				// appends subtitle; with no title the location stays empty.
				if (item.title != null)
					infoLocation = StringUtils.truncate(item.title.contains(",") ? item.title.substring(0, item.title.indexOf(",")) : item.title, 7, false) + ", " + item.subtitle;
				
				profileName.setText(StringUtils.truncate(item.name, 15, false));
				// For a local round, url and avatar hold the cached age and sex set above.
				profileInfo.setText(item.url + " / " + item.avatar + " / " + infoLocation);
				
				String url = AppUtils.getServerBaseUrl() + "/image?fileId=" + item.replyId + "&avatarId=" + item.threadId + "&personId=" + item.userId + "&sex=" + item.avatar + "&smallImage=true" + "&circle=true";
		    	SessionManager.getInstance().activity.appManager.requestHelper.gifLoader.loadImageWithStyle(url, profileImage, "circle");
		    	
		    	profileImage.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
			        	activity.screen.openProfile(item);
			        }
			    });
	            
		    	// Gift paths may be relative, so toAbsoluteUrl() prefixes them; each view is
		    	// switched to FIT_XY only once its drawable is ready.
		    	url = toAbsoluteUrl(state.giftUrl1);
		    	MainActivity.appManager.requestHelper.gifLoader.loadGif(url, gift1View, new ImageLoader.DrawableCallback() {
					@Override
					public void onDrawableReady(Drawable drawable) {
						gift1View.setScaleType(ImageView.ScaleType.FIT_XY);
					}
				}, "loadAsBitmap");
		    	
		    	url = toAbsoluteUrl(state.giftUrl2);
		    	MainActivity.appManager.requestHelper.gifLoader.loadGif(url, gift2View, new ImageLoader.DrawableCallback() {
					@Override
					public void onDrawableReady(Drawable drawable) {
						gift2View.setScaleType(ImageView.ScaleType.FIT_XY);
					}
				}, "loadAsBitmap");
		    	
		    	url = toAbsoluteUrl(state.giftUrl3);
		    	MainActivity.appManager.requestHelper.gifLoader.loadGif(url, gift3View, new ImageLoader.DrawableCallback() {
					@Override
					public void onDrawableReady(Drawable drawable) {
						gift3View.setScaleType(ImageView.ScaleType.FIT_XY);
					}
				}, "loadAsBitmap");
                
		    	url = toAbsoluteUrl(state.giftUrl4);
		    	MainActivity.appManager.requestHelper.gifLoader.loadGif(url, gift4View, new ImageLoader.DrawableCallback() {
					@Override
					public void onDrawableReady(Drawable drawable) {
						gift4View.setScaleType(ImageView.ScaleType.FIT_XY);
					}
				}, "loadAsBitmap");
                
                // Targets are the wheel numbers the player must land on, one per gift slot.
                expected1View.setText(String.valueOf(state.expected1));
                expected2View.setText(String.valueOf(state.expected2));
                expected3View.setText(String.valueOf(state.expected3));
                expected4View.setText(String.valueOf(state.expected4));
                
                // coinsN comes from r_coinsN or, for a gift picked in parseState(), from half its
                // price.
                coins1View.setText(String.valueOf(state.coins1));
                coins2View.setText(String.valueOf(state.coins2));
                coins3View.setText(String.valueOf(state.coins3));
                coins4View.setText(String.valueOf(state.coins4));
                
                spinButton.post(new Runnable() { // shrinks the wheel when the spin button would end up below the video view
                	@Override
    				public void run() {	
		                try {
		                	int parentHeight = activity.findViewById(R.id.live_video_view).getMeasuredHeight();
		                	int[] location = new int[2];
		                	spinButton.getLocationOnScreen(location);
		                	// Runs after layout, so measured sizes are real. Example: video view
		                	// 1000 px tall and button bottom plus 40 dp at 1060 px gives diff 60,
		                	// so the wheel loses 60 px in both width and height.
		                	int y2 = location[1] + spinButton.getMeasuredHeight() + LayoutUtils.dpToPx(activity, 40);
		                	if (y2 > parentHeight) {
			                	int diff = y2 - parentHeight;
			                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) wheelImage.getLayoutParams();
			                    params.width = wheelImage.getMeasuredWidth() - diff;
			                    params.height = wheelImage.getMeasuredHeight() - diff;
			                    wheelImage.setLayoutParams(params);
		                	}
		                } catch (Exception e) {
		                    CrashReporter.instance.report(e, true);
		                }
    				}
                });
			}
			// The local player spins by clicking; a viewer replays the received spin at once,
			// using the degreeOld and degree from the markup.
			if (canSpin) {
                spinButton.setVisibility(View.VISIBLE);
	            spinButton.setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    	                // The wheel keeps its last angle (fillAfter), so the next animation starts
    	                // from that angle reduced to 0..359.
    	                state.degreeOld = state.degree % 360;
    	                // Two full turns plus a random 0..359, so degree is always in 720..1079.
    	                state.degree = new Random().nextInt(360) + 720;
    	                // Counted before spin(), so its updateSpinButton() call and the sent state
    	                // already see the new trial.
    	                state.currentTrialValue += 1;
    	                spin();
    				}
    			});
			} else {
                spinButton.setVisibility(View.GONE);
                spin();
			}
			refreshViews();
			// A new dialog is made after a rebuild, since the field was cleared, or when the old
			// one is hidden and the roulette icon is not visible; otherwise the open dialog keeps
			// its view and only a relayout is requested.
			if (dialog == null || (!dialog.isShowing() && toggleViewA.getVisibility() != View.VISIBLE)) {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.TransparentPopupDialog5);
				dialogBuilder.setView(dialogView);
				// Showing a dialog for a finishing activity can fail on its window token, so none
				// is created then.
				if (!activity.isFinishing()) {
					dialog = dialogBuilder.create();
					// Without dimming, the screen behind the wheel stays at full brightness.
					dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					Window window = dialog.getWindow();
					WindowManager.LayoutParams wlp = window.getAttributes();
					Drawable d = activity.getResources().getDrawable(R.drawable.rounded_background_level2);
					window.setBackgroundDrawable(d);
					window.setAttributes(wlp);
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							boolean reopen = false;
							// Asks the screen to reopen the roulette only while trials remain and
							// the round has not failed; e.g. trialCount 3, currentTrialValue 1 and
							// failed false give reopen true.
							if (state.currentTrialValue < state.trialCount && !state.failed)
								reopen = true;
							activity.screen.onRouletteDismissed(reopen);
						}
					});
					dialog.show();
				}
			} else {
				// Setting the same layout params again makes the reused view lay itself out anew.
				dialogView.setLayoutParams(dialogView.getLayoutParams());
			}
		} catch (Exception e) {
            CrashReporter.instance.report(e, true);
		}
	}
	
	/**
	 * Keeps URLs that start with http; otherwise joins the server base, /img and the path, so
	 * /gifts/a.gif becomes base + /img/gifts/a.gif.
	 */
	public final String toAbsoluteUrl(String relativeUrl) {
        if (relativeUrl.startsWith("http"))
            return relativeUrl;
        else
            return AppUtils.getServerBaseUrl() + "/img" + relativeUrl;
    }
	
	/**
	 * Plays one spin from degreeOld to degree and settles its outcome when the animation ends;
	 * before animating it updates the button and counters and, if needsReport is set, sends the
	 * state so viewers replay the same angles.
	 */
	public final void spin() {
		try {
			// Runs before the animation too, so after the last allowed click the button already
			// reads send-gift or Close when it reappears.
			updateSpinButton(false);
			refreshViews();
			if (needsReport)
				saveState();
	        // Rotates about the image centre for one second, slowing toward the end.
	        RotateAnimation rotateAnimation = new RotateAnimation(state.degreeOld, state.degree, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
	        rotateAnimation.setDuration(1000);
	        rotateAnimation.setFillAfter(true);
	        rotateAnimation.setInterpolator(new DecelerateInterpolator());
	        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
	            public void onAnimationStart(Animation animation) {
	                resultText.setText("");
	    			// Hidden during the animation so the player cannot start another spin
	    			// mid-turn.
	    			if (canSpin)
	    				spinButton.setVisibility(View.INVISIBLE);
	            }

	            public void onAnimationRepeat(Animation animation) {
	            }

	            public void onAnimationEnd(Animation animation) {
	    			if (canSpin)
	    				spinButton.setVisibility(View.VISIBLE);
	                // Mirrors the final angle into 1..360: degree 1000 gives 1000 % 360 = 280, so
	                // currentDegree is 80.
	                int currentDegree = (360 - (state.degree % 360));
	                String resultNumber = null;
	                // slot i spans from (2i+1) to (2i+3) half-slot widths of 180/37 degrees
	                for (int i = 0; i < wheelOrder.length; i++) {
	                    // With 180/37 about 4.86, currentDegree 80 lies in slot 7 (72.97 to
	                    // 82.70), giving wheelOrder[7] = 17; slot 36 reaches past 360, so 360
	                    // gives 0.
	                    if (currentDegree >= (180f / wheelOrder.length) * ((2 * i) + 1) &&
	                        currentDegree < (180f / wheelOrder.length) * ((2 * i) + 3)) {
	                        resultNumber = wheelOrder[i];
	                    }
	                    if (resultNumber != null) break;
	                }
	                // Angles below 180/37 match no slot; they belong to the 0 slot that wraps past
	                // the top.
	                if (resultNumber == null) {
	                	resultNumber = "0";
	                }
	                resultText.setText(resultNumber);
	                
	                try {
	                	Integer resultNumberInt = Integer.parseInt(resultNumber);
	                	// Targets are checked before 0. A miss on the last trial with no successes
	                	// at all shows a failure, while a miss after earlier hits leaves the
	                	// ending to updateSpinButton().
	                	if (resultNumberInt.equals(state.expected1)) {
	                		state.success1 += 1;
							advanceTrial();
	                    } else if (resultNumberInt.equals(state.expected2)) {
	                    	state.success2 += 1;
                    		advanceTrial();
	                    } else if (resultNumberInt.equals(state.expected3)) {
	                    	state.success3 += 1;
	                    	advanceTrial();
	                    } else if (resultNumberInt.equals(state.expected4)) {
	                    	state.success4 += 1;
	                    	advanceTrial();
	                    } else if (resultNumberInt == 0) {
	                    	endWithLoss();
	                    	// Returning skips updateSpinButton(), so the Close handler set by
	                    	// endWithLoss() stays in place.
	                    	return;
	                    } else if (state.currentTrialValue >= state.trialCount && state.successCountValue == 0) {
	        				showResult(false);
	                    }
	            		// Ends the round once trials are used up; after a hit, advanceTrial() may
	            		// already have ended it.
	            		updateSpinButton(false);
	                } catch (Exception e) {
	                    CrashReporter.instance.report(e, true);
	                }
	            }
	        });
	        wheelImage.startAnimation(rotateAnimation);
		} catch (Exception e) {
            CrashReporter.instance.report(e, true);
		}
	}
	
	/**
	 * Counts one more success and shows the win popup; hitting each of the four targets at least
	 * once ends the round early through a forced updateSpinButton(), even with trials left.
	 */
	public final void advanceTrial() {
		state.successCountValue += 1;
		if (state.success1 > 0 && state.success2 > 0 && state.success3 > 0 && state.success4 > 0) {
			updateSpinButton(true);
		}
		showResult(true);
		refreshViews();
	}

	/**
	 * Ends the round on a 0: the local player gets a Close button, and a viewer's dialog closes
	 * itself 7 seconds later; showResult(false) marks the state failed, so the dismiss listener
	 * does not ask to reopen.
	 */
	public final void endWithLoss() {
		if (canSpin) {
			spinButton.setText(StringUtils.getString(R.string.left_menu_close));
			spinButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		} else {
	        final Handler handler = new Handler();
	        // Captured now, so a later show() that replaces the dialog field is not closed by this
	        // timer.
	        final AlertDialog lostDialog = dialog;
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
            	  if (lostDialog != null)
            		  lostDialog.dismiss();
              }
            }, 7000);
		}
		showResult(false);
	}

	/**
	 * Sets the status text and colour, slides it across the dialog, and records failed = !win, so
	 * a win also clears an earlier failure flag.
	 */
	public final void showResult(boolean win) {
    	try {
			// show result
			TextView resultStatus = dialogView.findViewById(R.id.broadcast_roulette_result_status);
			View triangle = dialogView.findViewById(R.id.broadcast_roulette_triangle);
			View resultPopup = dialogView.findViewById(R.id.broadcast_roulette_result);
			int color;
			if (win) {
				resultStatus.setText(StringUtils.getString(R.string.broadcast_roulette_result_win));
				color = activity.getResources().getColor(R.color.successColor);
			} else {
				resultStatus.setText(StringUtils.getString(R.string.broadcast_roulette_result_fail));
				color = activity.getResources().getColor(R.color.grapefruitColor);
			}
			
			resultStatus.setTextColor(color);
			// Posted so the status view is measured before SlideInRunnable reads widths; the
			// triangle and the result popup stay hidden during the slide.
			resultStatus.post(new SlideInRunnable(this, resultStatus, triangle, resultPopup));
			state.failed = !win;
		} catch (Exception e) {
            CrashReporter.instance.report(e, true);
		}
	}
	
	/**
	 * Returns true and switches the round to its end when forced or when currentTrialValue has
	 * reached trialCount, e.g. 3 of 3; otherwise, or on an exception, it changes nothing and
	 * returns false. The local player gets send-gift if anything was won, else Close; a viewer's
	 * dialog closes after 7 seconds.
	 */
	public final boolean updateSpinButton(boolean forceSuccess) {
    	try {
			if (forceSuccess || state.currentTrialValue >= state.trialCount) {
				if (canSpin) {
					if (state.successCountValue > 0) {
						spinButton.setText(StringUtils.getString(R.string.profile_menu_send_gift));
						spinButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								try {
									// The dialog closes before the gift popups open on the
									// broadcast screen's gift panel.
									dialog.dismiss();
							    	pendingGifts = new Stack<GiftItem>();
			                		// Queues one half-price copy per hit: success1 2 and success3
			                		// 1 queue gift1 twice and gift3 once, and the stack hands out
			                		// the last queued copy first.
			                		for (int i = 0; i < state.success1; i++) 
			                			queueGift(RouletteDialog.this, state.gift1);
			                		for (int i = 0; i < state.success2; i++) 
			                			queueGift(RouletteDialog.this, state.gift2);
			                		for (int i = 0; i < state.success3; i++) 
			                			queueGift(RouletteDialog.this, state.gift3);
			                		for (int i = 0; i < state.success4; i++) 
			                			queueGift(RouletteDialog.this, state.gift4);
			                		if (pendingGifts.size() > 0) {
			                			activity.screen.giftPanel.loadGiftView();
			                			sendNextGift(RouletteDialog.this); 
			                		}
								} catch (Exception e) {
		                            CrashReporter.instance.report(e, true);
								}
	            			}
						});
					} else {
						spinButton.setText(StringUtils.getString(R.string.left_menu_close));
						spinButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								dialog.dismiss();
	            			}
						});
					}
				} else {
			        final Handler handler = new Handler();
			        final AlertDialog endedDialog = dialog;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (endedDialog != null)
                                endedDialog.dismiss();
                        }
                    }, 7000);
				}
				return true;
			}
		} catch (Exception e) {
            CrashReporter.instance.report(e, true);
		}
		return false;
	}
	
	/**
	 * Pops the top queued gift, marks it sending and opens the gift panel popup with its halved
	 * price and a BroadcastInfoClearer for this dialog; the stack must not be empty, as Stack.pop
	 * throws EmptyStackException.
	 */
	public static void sendNextGift(RouletteDialog rouletteDialog) {
		GiftItem gift = rouletteDialog.pendingGifts.pop();
		gift.sending = true;
		GiftPanel giftPanel = rouletteDialog.activity.screen.giftPanel;
		giftPanel.showGiftPopup(gift, rouletteDialog.toAbsoluteUrl(gift.image), gift.price, new BroadcastInfoClearer(rouletteDialog));
	}

	/**
	 * Builds a RouletteState from r_* markup and fills defaults for a fresh round: 3 trials, trial
	 * 0, angles 0, four targets drawn to avoid 0 and each other, zero successes and four random
	 * gifts; an exception is reported and the partly filled state is returned.
	 */
	public final RouletteState parseState(String part) {
		RouletteState state = new RouletteState();
		try {
			state.trialCount = parseIntParam(part, "<r_trialCount>");
			if (state.trialCount == null)
				state.trialCount = 3;
			state.currentTrialValue = parseIntParam(part, "<r_currentTrial>");
			if (state.currentTrialValue == null)
				state.currentTrialValue = 0;
			state.degree = parseIntParam(part, "<r_degree>");
			if (state.degree == null)
				state.degree = 0;
			state.degreeOld = parseIntParam(part, "<r_degreeOld>");
			if (state.degreeOld == null)
				state.degreeOld = 0;
			// Passing 0 and the earlier targets as exclusions keeps each target off the 0 slot,
			// which ends the round as a loss, and off the other targets.
			state.expected1 = parseIntParam(part, "<r_expected1>");
			if (state.expected1 == null)
				state.expected1 = pickRandomSlot(0);
			state.expected2 = parseIntParam(part, "<r_expected2>");
			if (state.expected2 == null)
				state.expected2 = pickRandomSlot(0, state.expected1);
			state.expected3 = parseIntParam(part, "<r_expected3>");
			if (state.expected3 == null)
				state.expected3 = pickRandomSlot(0, state.expected1, state.expected2);
			state.expected4 = parseIntParam(part, "<r_expected4>");
			if (state.expected4 == null)
				state.expected4 = pickRandomSlot(0, state.expected1, state.expected2, state.expected3);
			String strFailed = LayoutUtils.extractBetweenMarkers(part, "<r_failed>");
			// Only text Boolean.valueOf reads as true, such as true in any letter case, marks the
			// round failed; a missing tag means false.
			state.failed = strFailed != null && Boolean.valueOf(strFailed);
			state.success1 = parseIntParam(part, "<r_success1>");
			if (state.success1 == null)
				state.success1 = 0;
			state.success2 = parseIntParam(part, "<r_success2>");
			if (state.success2 == null)
				state.success2 = 0;
			state.success3 = parseIntParam(part, "<r_success3>");
			if (state.success3 == null)
				state.success3 = 0;
			state.success4 = parseIntParam(part, "<r_success4>");
			if (state.success4 == null)
				state.success4 = 0;
			// coinsN stays null when its tag is missing, unless the gift is picked below.
			state.coins1 = parseIntParam(part, "<r_coins1>");
			state.coins2 = parseIntParam(part, "<r_coins2>");
			state.coins3 = parseIntParam(part, "<r_coins3>");
			state.coins4 = parseIntParam(part, "<r_coins4>");
			state.successCountValue = parseIntParam(part, "<r_successCount>");
			if (state.successCountValue == null)
				state.successCountValue = 0;
			state.giftUrl1 = LayoutUtils.extractBetweenMarkers(part, "<r_giftUrl1>");
			// Without a gift URL the gift is picked here, and only then are giftN and coinsN set;
			// coins are half the price by integer division, e.g. price 151 gives 75.
			if (state.giftUrl1 == null) {
				GiftItem gift = pickRandomGift();
				state.gift1 = gift;
				state.giftUrl1 = gift.image;
				state.coins1 = Integer.parseInt(gift.price) / 2;
			}
			state.giftUrl2 = LayoutUtils.extractBetweenMarkers(part, "<r_giftUrl2>");
			if (state.giftUrl2 == null) {
				// Each later pick avoids the URLs already chosen, so the gifts differ whenever the
				// catalogue allows.
				GiftItem gift = pickRandomGift(state.giftUrl1);
				state.gift2 = gift;
				state.giftUrl2 = gift.image;
				state.coins2 = Integer.parseInt(gift.price) / 2;
			}
			state.giftUrl3 = LayoutUtils.extractBetweenMarkers(part, "<r_giftUrl3>");
			if (state.giftUrl3 == null) {
				GiftItem gift = pickRandomGift(state.giftUrl1, state.giftUrl2);
				state.gift3 = gift;
				state.giftUrl3 = gift.image;
				state.coins3 = Integer.parseInt(gift.price) / 2;
			}
			state.giftUrl4 = LayoutUtils.extractBetweenMarkers(part, "<r_giftUrl4>");
			if (state.giftUrl4 == null) {
				GiftItem gift = pickRandomGift(state.giftUrl1, state.giftUrl2, state.giftUrl3);
				state.gift4 = gift;
				state.giftUrl4 = gift.image;
				state.coins4 = Integer.parseInt(gift.price) / 2;
			}
			// Only S arms spinning in show(); saveState() always writes M.
			state.stage = LayoutUtils.extractBetweenMarkers(part, "<r_stage>");
		} catch (Exception e) {
            CrashReporter.instance.report(e, true);
		}
		return state;
	}
	
	/**
	 * Picks a random gift of the gift panel whose <code>url</code> is not one
	 * of <code>urls</code>, trying about 1000 times.
	 * @param urls gift URLs to avoid.
	 * @return the last gift picked, or <code>null</code> if none was found.
	 */
	public final GiftItem pickRandomGift(String... urls) {
		GiftItem gift = null;
		int tries = 0;
		// The first pass only draws. Each later pass stops if the previous draw is non-null and
		// matches none of urls, otherwise it draws again, for at most 1001 draws, after which the
		// last draw is returned as it is.
		do {
			if (gift != null) {
				boolean tryAgain = false;
				for (int i = 0; i < urls.length; i++) {
					String url = urls[i];
					if (url != null && url.equals(gift.image)) {
						tryAgain = true;
						break;
					}
				}
				if (!tryAgain)
					break;
			}
			GiftPanel giftPanel = activity.screen.giftPanel;
			try {
				// allGifts is built once from the standard, store and face groups and cached on
				// the gift panel; a group still null after its load call is left out.
				if (giftPanel.allGifts == null) {
					giftPanel.allGifts = new ArrayList<>();
					if (giftPanel.standardGifts == null)
						giftPanel.standardGifts = giftPanel.paginateGifts(StickerStore.instance.getGifts());
					if (giftPanel.storeGifts == null)
						giftPanel.loadStoreGifts(false);
					if (giftPanel.faceGifts == null)
						giftPanel.loadFaceGifts(false);
					Map<Integer, List<GiftItem>> defaultGifts = giftPanel.standardGifts;
					if (defaultGifts != null) {
						for (List<GiftItem> list : defaultGifts.values())
							giftPanel.allGifts.addAll(list);
					}
					Map<Integer, List<GiftItem>> premiumGifts = giftPanel.storeGifts;
					if (premiumGifts != null) {
						for (List<GiftItem> list : premiumGifts.values())
							giftPanel.allGifts.addAll(list);
					}
					Map<Integer, List<GiftItem>> specialGifts = giftPanel.faceGifts;
					if (specialGifts != null) {
						for (List<GiftItem> list : specialGifts.values())
							giftPanel.allGifts.addAll(list);
					}
				}
				if (giftPanel.allGifts.size() > 0) {
					int index = new Random().nextInt(giftPanel.allGifts.size());
					if (index >= 0 && index < giftPanel.allGifts.size())
						gift = giftPanel.allGifts.get(index);
					else
						gift = null;
				} else {
					gift = null;
				}
			} catch (Exception e) {
				CrashReporter.instance.report(e, true);
				gift = null;
			}
			// Gifts without image or price are dropped, since parseState() uses the image as the
			// URL and parses the price.
			if (gift != null && (StringUtils.isEmpty(gift.image) || StringUtils.isEmpty(gift.price)))
				gift = null;
		} while (++tries <= 1000);
		return gift;
	}
	
	/**
	 * Picks a random roulette slot. It will avoid values provided in the
	 * <code>excluded</code> parameter and will attempt to find a valid slot
	 * up to 1000 times.
	 * @param excluded zero or more slot values to exclude from the selection.
	 * @return the selected slot (0-36).
	 */
	public final int pickRandomSlot(Integer... excluded) {
		// -1 marks that nothing is drawn yet, so the first pass only draws.
		int slot = -1;
		int tries = 0;
		do {
			// A draw that is not excluded ends the loop; after 1001 draws the last one is returned
			// even if excluded.
			if (slot != -1) {
				boolean tryAgain = false;
				for (int i = 0; i < excluded.length; i++) {
					if (excluded[i] == slot) {
						tryAgain = true;
						break;
					}
				}
				if (!tryAgain)
					break;
			}
			// One of 37 values, 0..36, matching the wheelOrder entries.
			slot = new Random().nextInt(37);
		} while (++tries <= 1000);
		return slot;
	}

	/**
	 * Null gives an empty element; xmlTag("r_degree", 1000) gives <r_degree>1000</r_degree>, which
	 * parseState() finds again by its opening tag.
	 */
	public final String xmlTag(String name, Object value) {
		String strValue = value == null ? "" : value.toString();
		return "<" + name + ">" + strValue + "</" + name + ">";
	}
	
	/**
	 * Parses a valid numeric value into an int.
	 * @param part roulette state markup.
	 * @param tag the tag corresponding to the expected value.
	 * @return an Integer value if it had a valid value, otherwise null.
	 */
	public final Integer parseIntParam(String part, String tag) {
		// A missing or non-numeric value yields null, and parseState() then puts in its default.
		String str = LayoutUtils.extractBetweenMarkers(part, tag);
		if (str == null || !StringUtils.isNumeric(str))
			return null;
		else
			return Integer.parseInt(str);
	}

	/**
	 * Writes the whole state in the tag format parseState() reads and dispatches it to the current
	 * room as event 434; stage is written as M, so a state parsed back leaves canSpin false, and
	 * the sessionId lets the receiving views be reused for later spins.
	 */
	public final void saveState() {
		BroadcastEventHandler eventHandler = activity.screen.apiClient;
		StringBuffer stateBuffer = new StringBuffer();
		try {
			stateBuffer.append(xmlTag("r_trialCount", state.trialCount));
			stateBuffer.append(xmlTag("r_currentTrial", state.currentTrialValue));
			stateBuffer.append(xmlTag("r_degree", state.degree));
			stateBuffer.append(xmlTag("r_degreeOld", state.degreeOld));
			stateBuffer.append(xmlTag("r_expected1", state.expected1));
			stateBuffer.append(xmlTag("r_expected2", state.expected2));
			stateBuffer.append(xmlTag("r_expected3", state.expected3));
			stateBuffer.append(xmlTag("r_expected4", state.expected4));
			stateBuffer.append(xmlTag("r_failed", state.failed));
			stateBuffer.append(xmlTag("r_success1", state.success1));
			stateBuffer.append(xmlTag("r_success2", state.success2));
			stateBuffer.append(xmlTag("r_success3", state.success3));
			stateBuffer.append(xmlTag("r_success4", state.success4));
			stateBuffer.append(xmlTag("r_successCount", state.successCountValue));
			stateBuffer.append(xmlTag("r_coins1", state.coins1));
			stateBuffer.append(xmlTag("r_coins2", state.coins2));
			stateBuffer.append(xmlTag("r_coins3", state.coins3));
			stateBuffer.append(xmlTag("r_coins4", state.coins4));
			stateBuffer.append(xmlTag("r_giftUrl1", state.giftUrl1));
			stateBuffer.append(xmlTag("r_giftUrl2", state.giftUrl2));
			stateBuffer.append(xmlTag("r_giftUrl3", state.giftUrl3));
			stateBuffer.append(xmlTag("r_giftUrl4", state.giftUrl4));
			stateBuffer.append(xmlTag("r_stage", "M"));
			stateBuffer.append(xmlTag("r_sessionId", sessionId));
		} catch (Exception e) {
            CrashReporter.instance.report(e, true);
		}
    	// Sent even if building the buffer failed part way, with the tags appended so far.
    	eventHandler.dispatchEvent(eventHandler.screen.currentUser.roomId, stateBuffer.toString(), 434);
	}
	
	/**
	 * Copies counters into the labels: trials, current trial and the total successes as +n, and
	 * for each target hit at least once its +count label and a green wrapper; successCountValue
	 * must not be null, as it is unboxed.
	 */
	public final void refreshViews() {
		trialsLeft.setText(String.valueOf(state.trialCount));
		currentTrial.setText(String.valueOf(state.currentTrialValue));
		successCount.setText("+" + state.successCountValue);
		if (state.successCountValue > 0) {
			((View) dialogView.findViewById(R.id.broadcast_roulette_success_wrapper)).setVisibility(View.VISIBLE);
		} else {
			((View) dialogView.findViewById(R.id.broadcast_roulette_success_wrapper)).setVisibility(View.GONE);
		}
		if (state.success1 != null && state.success1 > 0) {
			success1Label.setVisibility(View.VISIBLE);
			success1Label.setText("+" + state.success1);
			((View) dialogView.findViewById(R.id.broadcast_roulette_expected1_wrapper)).setBackground(activity.getResources().getDrawable(R.drawable.rounded_background_green));
			((TextView) dialogView.findViewById(R.id.broadcast_roulette_expected1)).setTextColor(activity.getResources().getColor(R.color.grassColor));
		} else {
			success1Label.setVisibility(View.GONE);
		}
		if (state.success2 != null && state.success2 > 0) {
			success2Label.setVisibility(View.VISIBLE);
			success2Label.setText("+" + state.success2);
			((View) dialogView.findViewById(R.id.broadcast_roulette_expected2_wrapper)).setBackground(activity.getResources().getDrawable(R.drawable.rounded_background_green));
			((TextView) dialogView.findViewById(R.id.broadcast_roulette_expected2)).setTextColor(activity.getResources().getColor(R.color.grassColor));
		} else {
			success2Label.setVisibility(View.GONE);
		}
		if (state.success3 != null && state.success3 > 0) {
			success3Label.setVisibility(View.VISIBLE);
			success3Label.setText("+" + state.success3);
			((View) dialogView.findViewById(R.id.broadcast_roulette_expected3_wrapper)).setBackground(activity.getResources().getDrawable(R.drawable.rounded_background_green));
			((TextView) dialogView.findViewById(R.id.broadcast_roulette_expected3)).setTextColor(activity.getResources().getColor(R.color.grassColor));
		} else {
			success3Label.setVisibility(View.GONE);
		}
		if (state.success4 != null && state.success4 > 0) {
			success4Label.setVisibility(View.VISIBLE);
			success4Label.setText("+" + state.success4);
			((View) dialogView.findViewById(R.id.broadcast_roulette_expected4_wrapper)).setBackground(activity.getResources().getDrawable(R.drawable.rounded_background_green));
			((TextView) dialogView.findViewById(R.id.broadcast_roulette_expected4)).setTextColor(activity.getResources().getColor(R.color.grassColor));
		} else {
			success4Label.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Pushes a new GiftItem with the display fields copied and the price halved by integer
	 * division, e.g. 150 becomes 75; the source gift stays unchanged, so each later copy is halved
	 * from the same price.
	 */
	public static void queueGift(RouletteDialog rouletteDialog, GiftItem queuingGift) {
		GiftItem gift = new GiftItem();
		gift.image = queuingGift.image;
		gift.name = queuingGift.name;
		gift.id = queuingGift.id;
		gift.label = queuingGift.label;
		gift.category = queuingGift.category;
		gift.price = String.valueOf(Integer.parseInt(queuingGift.price) / 2);
		gift.tier = queuingGift.tier;
		rouletteDialog.pendingGifts.push(gift);
	}
}
