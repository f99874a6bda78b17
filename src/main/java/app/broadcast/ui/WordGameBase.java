/*
 * Runs a broadcast word-guessing game. A GameState holds the question, the answer split into
 * graphemes, a masked copy in which '*' marks hidden letters, and the replies and letter buyers
 * received. The state travels between devices as wg_-prefixed tag strings written by buildStateXml
 * and read by loadState, so the two must keep matching tag names. Incoming replies wait in
 * replyQueue, and processNextReply hands one at a time to addReply, which records it and animates
 * the sender's avatar into the member row. On the host, a one-second CountDownTimer reveals random
 * letters and ends the game through endGame; startTimer and the bravo button also cast the
 * instance to WordGameBroadcast.
 */
package app.broadcast.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.erra.dating.app.R;
import com.google.android.exoplayer2.Player;
import com.google.android.flexbox.FlexboxLayout;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.custom.ImageViewObserver;

import app.api.mapper.AppState;

import app.api.mapper.ResultCallback;
import app.image.LayoutUtils;
import app.media.MediaMessageView;
import app.model.ChatItem;
import app.model.Session;
import app.model.StatsRecord;
import app.support.AppUtils;
import app.support.DateUtils;
import app.support.SessionManager;
import app.support.StringUtils;
import app.support.CrashReporter;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the game views, the shared GameState and the effect helpers reached through
 * gameHost.commandHandler; most methods expect rootLayout, lettersLayout and state to be set
 * before they run.
 */
public abstract class WordGameBase {
    /**
     * Representation of a single word game state.
     */
    public class GameState {
        /**
         * Each new GameState takes the next value of the static idCounter, which all games in the
         * process share; loadState overwrites it with a received wg_id, so a loaded game keeps the
         * sender's id.
         */
        public Long id = idCounter += 1L;      // unique game id
        public String question;
        public String answer;    // correct answer
        /**
         * Same char length as answer: each char of a hidden grapheme is a '*' (see
         * buildDisplayAnswer), which getMaskedLetters relies on when it slices this string.
         */
        public String answered;  // the answered state = displayed answer
        /**
         * letters and displayed are index-aligned; position i of displayed is either '*' or the
         * grapheme letters[i].
         */
        public List<String> letters;  // answer letters
        public List<String> displayed;// the overlay: * for hidden, letter if revealed
        public List<Reply> replies;   // received replies
        public List<Buyer> buyers;    // users that bought a letter
        public int diamonds;          // game reward
        public int time;              // time left in seconds
        public boolean auto;
        /**
         * Compared in revealRandomLetter with the number of visible non-space letters; while that
         * number is below it, timer ticks may reveal letters automatically.
         */
        public int threshold;         // limit of revealed letters for automatic reveals
        /**
         * Set by addReply on a right answer and by endGame; isGameOver reports the game as over
         * while this is true, even if letters are still hidden.
         */
        public boolean finished;
    }

    /**
     * Holder of a single word game reply.
     */
    public class Reply {
        public ChatItem item;   // the sender
        public String answer;   // the answer
        public boolean winner;  // true if it's right answer
        /**
         * Set by addReply once a wrong reply carries a tryCount of 4 or more.
         */
        public boolean loser;   // true if no more try allowed
        public int tryCount;    // number of tries;
        /**
         * For entries in winners this is a running total across games, summed by addWinner.
         */
        public int diamonds;    // collected diamonds

        // supporting data
        public Long id;         // reply unique id
    }

    /**
     * Representation of a single letter buyer
     */
    public class Buyer {
        public ChatItem buyer; // the buyer
        /**
         * Index into letters, and also the String tag carried by the matching letter view.
         */
        public int index;      // letter position
        public int price;      // bought price
    }

    /**
     * Static, so turning sound off affects every game instance; playSound returns early while it
     * is false.
     */
    public static boolean soundEnabled = true;
    public static boolean audioMuted;
    public static long idCounter; // incremental word game id
    public BroadcastScreen gameHost;
    /**
     * Fixed in the constructor; host-only paths are the timer reveals, keeping state.time current,
     * microphone restore, the lower sound volume and the manual-letter hint.
     */
    public boolean isHost;    // flag to know if this device is the host of this game
    public LiveVideoBroadcastActivity activity;// the activity holding this game layout
    public RelativeLayout rootLayout;          // this game layout
    public TextView titleText;
    public TextView timerText;        // the remaining time
    public TextView diamondText;      // the diamond reward
    public ImageView icon;
    public GameState state;           // the game current state
    public FlexboxLayout lettersLayout; // the current game letters
    public AlertDialog dialog = null;
    public AlertDialog confirmDialog = null;
    public int[] avatarColors = new int[]{
            R.color.material_red_800, R.color.material_green_800, R.color.material_green_800,
            R.color.material_blue_accent_700, R.color.material_deep_purple_800,
            R.color.material_cyan_900, R.color.material_deep_orange_800,
            R.color.material_brown_800, com.airbnb.lottie.R.color.material_grey_800};
    /**
     * processNextReply removes the element at index 0 and updateReplyCounter counts positions from
     * the same end, so the position shown to a user matches the order in which entries leave.
     */
    public Stack<Reply> replyQueue = new Stack<>();
    /**
     * Cleared by processNextReply when it finds the queue empty.
     */
    public boolean processing;  // reply queue processing flag
    public boolean paused;
    public AudioManager audioManager; // used to unmute the microphone
    /**
     * Start of the current 15-second reveal interval, checked on each timer tick.
     */
    public Long lastTickTime;   // last automatic letter reveal
    /**
     * Set by playSound and cleared by restoreMicrophone once the 10-second check has passed.
     */
    public Long lastSoundTime;  // time the last game sound started
    public String pendingData = null;
    public int retryCount = 0;
    public boolean closed;
    public boolean gameActive; // true while the game view is on the broadcast screen
    public MediaMessageView audioPlayer = new MediaMessageView(); // game sound player
    /**
     * Sorted by descending diamonds in addWinner; buildStateXml and refreshWinners use at most the
     * first seven.
     */
    public List<Reply> winners = new ArrayList<>(); // winners for this game, ordered by collected diamonds
    /**
     * Passed to ClapAnimationCallback in showAvatarBubble and emptied when the bravo button
     * appears.
     */
    public List<View> memberViews = new ArrayList<>();

    /**
     * Created by startTimer and stopped by cancelTimer.
     */
    public CountDownTimer timer;

    /**
     * The activity must return the audio service; the AudioManager is kept so that
     * restoreMicrophone can unmute.
     */
    public WordGameBase(LiveVideoBroadcastActivity activity, BroadcastScreen gameHost) {
        this.activity = activity;
        this.gameHost = gameHost;
        this.isHost = gameHost.isHostMode();
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }


    /**
     * Sizes and places the game panel. With winners it is 50dp narrower than the screen, pinned
     * right with a 10dp right margin, and the inner view gets a 42dp right margin so the winner
     * column fits; without winners it is 80dp narrower, centered, with a 20dp inner margin.
     * Example on a 1080px screen at density 3: 1080 - 150 = 930px with winners, 1080 - 240 = 840px
     * without.
     */
    public void layoutPanels() {
        int width;
        // if there are already winners leave more space for them
        int margin;
        int margin1;
        if (winners.size() > 0) {
            width = LayoutUtils.getScreenSize(activity).x - LayoutUtils.dpToPx(activity, 50);
            margin = LayoutUtils.dpToPx(activity, 42);
            margin1 = LayoutUtils.dpToPx(activity, 10);
        } else {
            width = LayoutUtils.getScreenSize(activity).x - LayoutUtils.dpToPx(activity, 80);
            margin = LayoutUtils.dpToPx(activity, 20);
            margin1 = 0;
        }
        RelativeLayout.LayoutParams rootLayout1 = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (winners.size() > 0) {
            rootLayout1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            rootLayout1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        rootLayout1.rightMargin = margin1;
        rootLayout.setLayoutParams(rootLayout1);

        LinearLayout viewLayout = rootLayout.findViewById(R.id.broadcast_wordgame_view_layout);
        RelativeLayout.LayoutParams viewLayout1 = (RelativeLayout.LayoutParams) viewLayout.getLayoutParams();

        viewLayout1.rightMargin = margin;
        int offset = LayoutUtils.dpToPx(activity, 15);
        // Places the panel 15dp below the host's bottom offset; because refreshWinners ends with
        // layoutPanels, that call re-applies the vertical position as well.
        rootLayout.setY(gameHost.getBottomOffset() + offset);
        viewLayout.setLayoutParams(viewLayout1);

    }


    /**
     * Updates the reply counter
     */
    public void updateReplyCounter() {
        // Once the game is over the label is left alone, which keeps the result text set by
        // showRouletteResult.
        if (isGameOver()) {
            return;
        }
        TextView counterText = rootLayout.findViewById(R.id.broadcast_wordgame_info);
        counterText.setTextColor(activity.getResources().getColor(R.color.buttermilkColor));
        // Cleared first so that an empty queue leaves the label blank.
        counterText.setText("");
        int size = replyQueue.size();
        if (size > 0) {
            int pos = -1;
            // The loop keeps the last match, so a user with several queued replies sees the later
            // index. Example: a queue of 5 with this user's reply at index 2 shows "3/5"; with
            // none from this user it shows "5".
            for (int i = 0; i < size; i++) {
                Reply r = replyQueue.get(i);
                if (AppState.instance.cache.userId.equals(r.item.userId)) {
                    pos = i;
                }
            }
            String text;
            // if there's a reply of this user in the queue show also its position:
            if (pos >= 0) {
                pos += 1;
                text = pos + "/" + size;
            } else {
                text = String.valueOf(size);
            }
            counterText.setText(text);
        }
    }

    /**
     * Replaces all hidden letters with the real ones.
     */
    public final void revealAll() {
        // Returns when nothing is hidden any more, so no letter is animated a second time.
        if (state == null || state.answer.equals(state.answered)) {
            return;
        }
        for (int pos = 0; pos < state.displayed.size(); pos++) {
            String letter = state.displayed.get(pos);
            // only hidden letters need to get revealed:
            if (letter.equals(String.valueOf('*'))) {
                // reportPayment is false here, so revealing everything at the end does not lower
                // the reward.
                animateLetter(pos, state.letters.get(pos), false);
            }
        }
        state.answered = state.answer;
        // After this, displayed refers to the same list object as letters.
        state.displayed = state.letters;
    }

    /**
     * Replaces the displayed answer with the real letter
     */
    public final void revealLetter(String letter, boolean animate) {
        // Reveals every position whose grapheme equals the given one exactly, so a repeated letter
        // is shown everywhere at once; the comparison is case-sensitive.
        for (int i = 0; i < state.letters.size(); i++) {
            if (state.letters.get(i).equals(letter)) {
                state.displayed.set(i, letter);
                animateLetter(i, letter, animate);
            }
        }
        // answered is rebuilt from both lists instead of being patched, which keeps one '*' per
        // char of each hidden grapheme.
        state.answered = buildDisplayAnswer(state.letters, state.displayed);
    }

    /**
     * Shows a bubble with the avatar of the given user above the latest reply
     */
    public void showAvatarBubble(ChatItem item) {
        // The bubble is anchored to child 0 of the member row, the newest member view; with an
        // empty row nothing is shown.
        LinearLayout membersLayout = rootLayout.findViewById(R.id.broadcast_wordgame_members_layout);
        View imgView = membersLayout.getChildCount() > 0 ? membersLayout.getChildAt(0) : null;
        if (imgView == null) {
            return;
        }
        // getViewPosition adds 20dp and 20dp is taken off again here, so y is the on-screen top of
        // that view.
        int y = getViewPosition(imgView).y - LayoutUtils.dpToPx(activity, 20);
        BroadcastEffects effects = gameHost.commandHandler;
        List<View> views = memberViews;
        // Both callbacks are empty; nothing is done with the effect's result here.
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onFailed(Object... args) {
            }

            @Override
            public void onSuccesfull(Object... args) {
            }
        };
        AppCompatActivity effectsActivity = effects.activity;
        try {
            if (effectsActivity instanceof LiveVideoBroadcastActivity) {
                // The observer starts GONE and ClapAnimationCallback is set as its image-change
                // listener, so the bubble effect is tied to the avatar loading into it.
                RelativeLayout animationLayout = effectsActivity.findViewById(R.id.broadcast_gif_animation_view);
                ImageViewObserver observer = new ImageViewObserver(effects.activity);
                // The layout id is the tag key and "wordgame" the value, the same marker this
                // class puts on every overlay it adds to the animation layer.
                observer.setTag(R.layout.broadcast_wordgame_view, "wordgame");
                observer.setVisibility(View.GONE);
                observer.setOnClickListener(new LiveVideoClickListener(effects, item));
                int size = LayoutUtils.dpToPx(effects.activity, 38);
                observer.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
                // Same image query as loadAvatar, asking for a small circular avatar of this
                // sender.
                String avatarUrl = AppUtils.getServerBaseUrl() + "/image?fileId=" + item.replyId + "&avatarId="
                        + item.threadId + "&personId=" + item.userId + "&sex=" + item.avatar
                        + "&smallImage=true&circle=true";
                observer.setImageChangeListener(new ClapAnimationCallback(effects, animationLayout, observer, size, y,
                        callback, views));
                String[] options = {"circle"};
                SessionManager.getInstance().activity.appManager.requestHelper.gifLoader
                        .loadImageWithStyle(avatarUrl, observer, options);
            }
        } catch (Exception ex) {
            // A failure is reported and the bubble is simply not shown.
            CrashReporter.report(ex, true);
        }
    }

    /**
     * Initialize the timer.
     */
    public void startTimer() {
        // No timer is started for a game that is already over.
        if (isGameOver()) {
            return;
        }
        lastTickTime = DateUtils.currentTimeMillis();
        // Counts down state.time seconds with a one-second tick. Example: a time of 90 gives
        // 90000ms and about 90 ticks.
        timer = new CountDownTimer(state.time * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int time = (int) millisUntilFinished;
                try {
                    // Integer division truncates, so 89600ms left is shown as 89 seconds, "01:29".
                    time = time / 1000;
                    timerText.setText(formatTime(time));
                    if (isHost) {
                        // keep the remaining time in the state
                        state.time = time;
                        int interval = 15000;
                        // About every 15 seconds the host tries one automatic reveal.
                        // revealRandomLetter returns false when its reveal ended the game, and
                        // that flag is passed to sendUpdate as the time-out marker. The cast
                        // requires this instance to be a WordGameBroadcast.
                        if (DateUtils.currentTimeMillis() - lastTickTime > interval) {
                            lastTickTime = DateUtils.currentTimeMillis();
                            boolean timeOut = !revealRandomLetter(true);
                            ((WordGameBroadcast) WordGameBase.this).sendUpdate(timeOut);
                            // Checked after each reveal cycle, so a mute left over from a game
                            // sound is lifted once 10 seconds have passed.
                            restoreMicrophone();
                        }
                    }

                } catch (Exception ex) {
                    CrashReporter.report(ex, true);
                }
            }

            @Override
            public void onFinish() {
                try {
                    // if we're here it means that no one answered correctly within the allotted time
                    boolean answered = state.answer.equalsIgnoreCase(state.answered);
                    if (!answered) {
                        endGame(false);
                    }
                } catch (Exception ex) {
                    CrashReporter.report(ex, true);
                }
            }
        }.start();
    }

    /**
     * Stops all currently playing game sounds.
     */
    public void stopAllSounds() {
        // Removes each of these sound keys from the player; 9992, 9993 and 9997 are the keys
        // playSound receives within this class.
        audioPlayer.removeEntry(9991);
        audioPlayer.removeEntry(9992);
        audioPlayer.removeEntry(9993);
        audioPlayer.removeEntry(9997);
        audioPlayer.removeEntry(9994);
        audioPlayer.removeEntry(9995);
        audioPlayer.removeEntry(9996);
    }

    /**
     * Stop the timer.
     */
    public void cancelTimer() {
        // Does nothing when no timer exists; an error from cancel is reported rather than thrown,
        // so endGame can go on with its steps.
        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Exception ex) {
            CrashReporter.reportError(ex);
        }
    }

    /**
     * Returns the list of all displayed letters (or '*' for hidden).
     */
    public List<String> getMaskedLetters() {
        // An empty list comes back while letters is not set yet.
        List<String> list = new ArrayList<>();
        if (state.letters == null) {
            return list;
        }
        // iStart walks answered in chars while i walks letters in graphemes, which works because
        // answered has the same char length as answer. Example: letters c, a and an e with a
        // combining accent (two chars), with answered "c***", slices "c", "*" and "**" and returns
        // c, *, *.
        int iStart = 0;
        // use the list of letters as the reference since a letter might span several chars:
        for (int i = 0; i < state.letters.size(); i++) {
            String letter = state.letters.get(i);
            String answeredLetters = state.answered.substring(iStart, letter.length() + iStart);
            // if the included answered letter contains '*' it won't be visible:
            if (answeredLetters.contains(String.valueOf('*'))) {
                list.add(String.valueOf('*'));
            } else {
                list.add(letter);
            }
            iStart += letter.length();
        }
        return list;
    }

    /**
     * Generates the xml string to store this game's state.
     */
    public final String buildStateXml(boolean keepPayload) {
        // Tag names here must match the ones loadState and parseReply extract.
        StringBuffer xml = new StringBuffer();
        // Without an id the tag is left out, and loadState then keeps the id of the GameState it
        // fills.
        if (state.id != null) {
            xml.append("<wg_id>" + state.id + "</wg_id>");
        }
        xml.append("<wg_question>" + state.question + "</wg_question>");
        xml.append("<wg_answer>" + state.answer + "</wg_answer>");
        xml.append("<wg_answered>" + state.answered + "</wg_answered>");
        xml.append("<wg_diamond>" + state.diamonds + "</wg_diamond>");
        xml.append("<wg_time>" + state.time + "</wg_time>");
        xml.append("<wg_auto>" + state.auto + "</wg_auto>");

        // keepPayload adds the replies, winners and buyers; without it only the core fields are
        // written.
        if (keepPayload) {
            int coount = 0;
            if (state.replies != null && state.replies.size() > 0) {
                xml.append("<wg_replies>");
                for (Reply reply : state.replies) {
                    xml.append("<wg_reply>");
                    xml.append(buildReplyXml(reply, false));
                    xml.append("</wg_reply>");
                    coount += 1;
                    // The count is checked after appending, so at most seven replies are written;
                    // the same limit applies to winners below, while buyers are written without a
                    // limit.
                    if (coount > 6) {
                        // keep the payload small enough
                        break;
                    }
                }
                xml.append("</wg_replies>");
            }
            coount = 0;
            if (winners != null && winners.size() > 0) {
                xml.append("<wg_winners>");
                for (Reply reply : winners) {
                    xml.append("<wg_winnerm>");
                    // Winner entries carry only the diamond total and the profile, matching what
                    // parseReply reads when forWinner is true.
                    xml.append(buildReplyXml(reply, true));
                    xml.append("</wg_winnerm>");
                    coount += 1;
                    if (coount > 6) {
                        break;
                    }
                }
                xml.append("</wg_winners>");
            }
            if (state.buyers != null && state.buyers.size() > 0) {
                xml.append("<wg_buyers>");
                for (Buyer buyer : state.buyers) {
                    xml.append("<wg_buyer>");
                    xml.append("<wg_index>" + buyer.index + "</wg_index>");
                    xml.append("<wg_price>" + buyer.price + "</wg_price>");
                    // The buyer profile is written with the wg prefix, which loadState reads back
                    // through readProfile.
                    xml.append(app.api.mapper.AppUtils.toXml(buyer.buyer, "wg"));
                    xml.append("</wg_buyer>");
                }
                xml.append("</wg_buyers>");
            }
        }
        return xml.toString();
    }

    /**
     * Generates the xml string to store a reply.
     */
    public final String buildReplyXml(Reply reply, boolean forWinner) {
        StringBuffer xml = new StringBuffer();
        if (!forWinner) {
            // The answer is HTML-encoded so that markup characters in a guess do not break the
            // surrounding tags; parseReply reverses this with decodeXmlText.
            String answer = reply.answer == null ? null : TextUtils.htmlEncode(reply.answer);
            xml.append("<wg_manswer>" + answer + "</wg_manswer>");
            xml.append("<wg_winner>" + reply.winner + "</wg_winner>");
            xml.append("<wg_loser>" + reply.loser + "</wg_loser>");
            xml.append("<wg_tryCount>" + reply.tryCount + "</wg_tryCount>");
        }
        xml.append("<wg_wdiamond>" + reply.diamonds + "</wg_wdiamond>");

        if (reply.item != null) {
            xml.append(app.api.mapper.AppUtils.toXml(reply.item, "wg"));
        }
        return xml.toString();
    }

    /**
     * Marks each bought letter view with the bought colour and background, scanning all letter
     * views for every buyer. The buyer sees the real letter, and so does everyone once that
     * position is revealed; other viewers get a placeholder glyph unless the view was already
     * tagged userbought by an earlier pass.
     */
    public void refreshBoughtLetters() {
        try {
            if (state.buyers != null && state.buyers.size() > 0 && lettersLayout != null) {
                // flag the bought letters with appropriate color
                for (WordGameBase.Buyer buyer : state.buyers) {
                    for (int i = 0; i < lettersLayout.getChildCount(); i++) {
                        View child = lettersLayout.getChildAt(i);
                        if (!(child instanceof TextView)) {
                            continue;
                        }
                        TextView letterview = (TextView) child;
                        // Letter views are matched through their String tag, which holds the
                        // letter index.
                        if (String.valueOf(buyer.index).equals(letterview.getTag())) {
                            letterview.setTextColor(activity.getResources().getColor(R.color.material_brown_800));
                            letterview.setBackground(activity.getResources().getDrawable(R.drawable.rounded_corners_wordgame_bought));
                            if (AppState.instance.cache.userId.equals(buyer.buyer.userId) || !state.displayed.get(i).equals(String.valueOf('*'))) {
                                // reveal the actual letter
                                letterview.setText(Html.fromHtml(state.letters.get(buyer.index).toUpperCase()));
                                // The second tag records that the view shows its real letter, so
                                // later passes do not put the placeholder back.
                                letterview.setTag(R.id.broadcast_wordgame_buyer_price, "userbought");
                            } else {
                                Object val = letterview.getTag(R.id.broadcast_wordgame_buyer_price);
                                if (val == null) {
                                    letterview.setText(Html.fromHtml("\uD83D\uDCB0"));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            CrashReporter.report(ex, true);
        }
    }

    /**
     * Changes the cached rating of the current user locally. A stats record is created when none
     * is cached and a null rating counts as 0; subtraction is clamped, so a rating of 3 minus 5
     * becomes 0, while 3 plus 5 gives 8.
     */
    public void adjustDiamonds(int diamonds, boolean add) {
        StatsRecord stats = AppState.instance.cache.statsRecord;
        if (stats == null) {
            stats = new StatsRecord();
        }
        if (stats.rating == null) {
            stats.rating = 0;
        }
        if (add) {
            stats.rating = stats.rating + diamonds;
        } else {
            stats.rating = stats.rating - diamonds;
            if (stats.rating < 0) {
                stats.rating = 0;
            }
        }
        AppState.instance.cache.statsRecord = stats;
    }

    /**
     * Returns the xml announcing a new game with its full state.
     */
    public String buildActionXml() {
        // Prefixes the full state, payload included, with the "new" action tag.
        return new StringBuffer()
                .append("<wg_action>new</wg_action>")
                .append(buildStateXml(true))
                .toString();
    }

    /**
     * Loads the game state from a given XML.
     */
    public void loadState(String xml, boolean initWinners) {

        // A fresh GameState is made when initWinners is set or none exists; otherwise fields the
        // XML does not carry, such as threshold, finished, and replies or buyers when their
        // sections are absent, keep their current values.
        if (initWinners || state == null) {
            state = new GameState();
        }
        String value = LayoutUtils.extractTag(xml, "wg_id");
        if (!StringUtils.isEmpty(value)) {
            state.id = Long.parseLong(value);
        }
        state.question = LayoutUtils.extractTag(xml, "wg_question");
        // Any '*' in the real answer becomes '@', so the mask character cannot appear as a real
        // letter and be taken for a hidden one.
        state.answer = LayoutUtils.extractTag(xml, "wg_answer").replace('*', '@');
        // letters must be split and answered read before getMaskedLetters runs two lines below,
        // because it slices answered along letters.
        state.letters = splitGraphemes(state.answer);
        state.answered = LayoutUtils.extractTag(xml, "wg_answered");
        state.displayed = getMaskedLetters();
        // These two values are parsed with no guard, and this method has no catch, so a
        // non-numeric value throws NumberFormatException to the caller.
        state.diamonds = Integer.parseInt(LayoutUtils.extractTag(xml, "wg_diamond"));
        state.time = Integer.parseInt(LayoutUtils.extractTag(xml, "wg_time"));
        String auto = LayoutUtils.extractTag(xml, "wg_auto");
        state.auto = Boolean.valueOf(auto);

        // Each section is walked by extracting the next element from idx and moving idx forward by
        // the length of the extracted text, until no further element is found; replies are
        // replaced only when the section exists.
        int idx = xml.indexOf("<wg_replies>");
        if (idx > 0) {
            state.replies = new ArrayList<>();
            while (true) {
                String replyXml = LayoutUtils.extractTagFrom(xml, "wg_reply", idx);
                if (replyXml == null) {
                    break;
                }
                Reply reply = parseReply(null, replyXml, false);
                state.replies.add(reply);
                idx += replyXml.length();
            }
        }
        // winners is cleared and refilled only when the XML has a winners section.
        idx = xml.indexOf("<wg_winners>");
        if (idx > 0) {
            winners.clear();
            while (true) {
                String replyXml = LayoutUtils.extractTagFrom(xml, "wg_winnerm", idx);
                if (replyXml == null) {
                    break;
                }
                Reply reply = parseReply(null, replyXml, true);
                winners.add(reply);
                idx += replyXml.length();
            }
        }
        idx = xml.indexOf("<wg_buyers>");
        if (idx > 0) {
            // Buyers are collected into a new list that replaces state.buyers as a whole.
            List<Buyer> list = new ArrayList<>();
            while (true) {
                String payload = LayoutUtils.extractTagFrom(xml, "wg_buyer", idx);
                if (payload == null) {
                    break;
                }
                Buyer item = new Buyer();
                item.index = Integer.parseInt(LayoutUtils.extractTag(payload, "wg_index"));
                String priceStr = LayoutUtils.extractTag(payload, "wg_price");
                item.price = Integer.parseInt(priceStr);
                item.buyer = app.api.mapper.AppUtils.readProfile(payload, "wg");
                list.add(item);
                idx += payload.length();
            }
            state.buyers = list;
        }
    }

    /**
     * Adds a reply into the winners list ordered by collected diamonds.
     */
    public void addWinner(Reply reply) {
        // The reply takes this game's reward. If the same user has already won, the earlier entry
        // gets the reward added and the new reply is not stored. Example: A holds 20 and wins a
        // game worth 15, ending at 35; a first-time winner B of that game enters with 15.
        reply.diamonds = state.diamonds;
        boolean found = false;
        for (Reply r : winners) {
            if (r.item.userId.equals(reply.item.userId)) {
                r.diamonds += state.diamonds;
                found = true;
                reply = r;
                break;
            }
        }
        if (!found) {
            winners.add(reply);
        }
        // order by score:
        Collections.sort(winners, (x, y) -> Integer.compare(y.diamonds, x.diamonds));
    }

    /**
     * Replaces the reply from the same sender if any
     * and inserts the current one in the first position.
     */
    public synchronized void addReply(Reply reply) {
        // synchronized on this instance, as processNextReply is, so adding a reply and popping the
        // queue do not interleave between threads.
        try {
            // Replies that arrive after the game is over, or before the state or layout exists,
            // are dropped.
            if (isGameOver() || state == null || rootLayout == null) {
                return;
            }
            // A match ignores case. A wrong reply with tryCount 4 is flagged loser; one with 3 is
            // not.
            boolean winner = reply.answer.equalsIgnoreCase(state.answer);
            reply.winner = winner;
            if (!winner && reply.tryCount >= 4) {
                reply.loser = true;
            }
            if (winner) {
                // Setting finished makes isGameOver true at once, so any later reply reaching this
                // method is ignored.
                state.finished = true;
            }
            if (state.replies == null) {
                state.replies = new ArrayList<>();
            } else if (state.replies.size() > 0) {
                // remove all older replies from this user
                Iterator<Reply> it = state.replies.iterator();
                while (it.hasNext()) {
                    Reply orig = it.next();
                    if (orig.item.userId.equals(reply.item.userId)) {
                        it.remove();
                    }
                }
            }
            // add the last reply
            state.replies.add(0, reply);
            showLatestReply();
        } catch (Exception ex) {
            CrashReporter.report(ex, true);
        }
    }

    /**
     * Adds a single reply view into the screen reply stack.
     */
    public final void addMemberView(LinearLayout parent, final Reply reply, boolean insideAvatar) {

        // Builds one member view (avatar, answer, try count and info button) and inserts it at
        // index 0 of parent, first removing any earlier view of the same user found through its
        // userId tag.
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated without a parent, so the layout params are set by hand just below.
        View v = inflater.inflate(R.layout.broadcast_wordgame_member, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int m = LayoutUtils.dpToPx(activity, 5);
        lp.setMargins(m, 0, m, m);
        v.setLayoutParams(lp);

        if (insideAvatar) {
            // use this view as a sizing place holder while it's hidden
            v.setVisibility(View.INVISIBLE);
        } else {
            v.setVisibility(View.VISIBLE);
            if (reply.loser) {
                v.findViewById(R.id.broadcast_wordgame_member_cross).setVisibility(View.VISIBLE);
            }
        }
        View avatarOld = null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            String id = String.valueOf(reply.item.userId);
            if (id.equals(child.getTag())) {
                avatarOld = child;
                break;
            }
        }
        if (avatarOld != null) {
            parent.removeView(avatarOld);
        }
        // Trimming to six before the insert keeps at most seven views in the row. Example: with
        // seven children, index 6 is removed and the new view becomes the seventh.
        if (parent.getChildCount() > 6) {
            // lock the size of one row
            parent.removeViewAt(6);
        }
        ChatItem participant = reply.item;
        final ImageView image = v.findViewById(R.id.broadcast_wordgame_member_img);
        loadAvatar(image, participant);
        final TextView diamondText = v.findViewById(R.id.broadcast_wordgame_diamondcount);
        final TextView answerText = v.findViewById(R.id.broadcast_wordgame_member_answer);
        final TextView tryCountText = v.findViewById(R.id.broadcast_wordgame_member_trycount);
        answerText.setText(reply.answer);
        // A marquee needs single-line text and a selected view before long answers scroll.
        answerText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        answerText.setSelected(true);
        answerText.setSingleLine(true);
        tryCountText.setText(String.valueOf(reply.tryCount));

        final View infoView = v.findViewById(R.id.broadcast_wordgame_member_help);
        infoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The tooltip shows the answer followed by its similarity; the percent sign is
                    // placed in front of the number, as in %80, before the string resource formats
                    // it.
                    String similarity = " / " + StringUtils.getString(R.string.broadcast_wordgame_similarity,
                            "%" + computeSimilarity(reply));
                    AppUtils.showTooltip(answerText, reply.answer + similarity, Tooltip.Gravity.TOP, 4000);
                } catch (Exception ex) {
                    CrashReporter.report(ex, true);
                }
            }
        });

        // This tag lets a later reply of the same user find and replace the view.
        v.setTag(String.valueOf(reply.item.userId));
        // mark the winner
        if (reply.winner) {
            answerText.setTextColor(activity.getResources().getColor(R.color.yellowGreenColor));
            View parentL = (View) image.getParent();
            parentL.setBackground(activity.getResources().getDrawable(R.drawable.icon_wheat_circle));
            int m1 = LayoutUtils.dpToPx(activity, 5);
            int imgSize = LayoutUtils.dpToPx(activity, 45);
            parentL.getLayoutParams().width = imgSize;
            parentL.getLayoutParams().height = imgSize;
            parentL.setLayoutParams(parentL.getLayoutParams());
            parentL.setPadding(m1, m1, m1, m1);
            diamondText.setText("+" + String.valueOf(state.diamonds));
            if (!insideAvatar) {
                diamondText.setVisibility(View.VISIBLE);
            }
        }

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gameHost.openProfile(reply.item);
            }
        });

        parent.addView(v, 0);
        // When this is the first view, refreshWinners(true) is posted so that it runs after layout
        // and sees measured heights.
        if (parent.getChildCount() == 1) {
            // resize the winners panel
            rootLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshWinners(true);
                }
            });
        }
    }

    /**
     * Plays an animation to show the latest received reply.
     */
    public void showLatestReply() {
        // Nothing is shown without replies.
        if (state == null || state.replies == null || state.replies.size() <= 0) {
            return;
        }
        final Reply reply = state.replies.get(0);
        AnswerCallback callback = new AnswerCallback(this, reply);
        if (rootLayout == null) {
            return;
        }
        final LinearLayout membersLayout = rootLayout.findViewById(R.id.broadcast_wordgame_members_layout);
        int x = 0;
        int y = 0;
        try {
            // An invisible placeholder is inserted first so the row reserves the slot and child 0
            // has a screen position to fly to; if this step fails the target stays at 0,0.
            addMemberView(membersLayout, reply, true);
            if (membersLayout.getChildAt(0) != null) {
                Point p = getViewPosition(membersLayout.getChildAt(0));
                x = p.x;
                y = p.y;
            }
        } catch (Exception ex) {
            CrashReporter.report(ex, true);
        }
        BroadcastEffects effects = gameHost.commandHandler;
        ChatItem item = reply.item;
        // Passed to AnimatedImageCallback below as its follow-up step, together with the member
        // row and the answer callback.
        ChildVisibilityCallback bubbleCallback = new ChildVisibilityCallback(this, membersLayout, callback);
        AppCompatActivity effectsActivity = effects.activity;
        try {
            if (effectsActivity instanceof LiveVideoBroadcastActivity) {
                RelativeLayout animationLayout = effectsActivity.findViewById(R.id.broadcast_gif_animation_view);
                ImageViewObserver observer = new ImageViewObserver(effects.activity);
                observer.setTag(R.layout.broadcast_wordgame_view, "wordgame");
                observer.setVisibility(View.GONE);
                // The flying avatar is 50dp, larger than the 38dp bubble avatar of
                // showAvatarBubble.
                int size = LayoutUtils.dpToPx(effects.activity, 50);
                observer.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
                String avatarUrl = AppUtils.getServerBaseUrl() + "/image?fileId=" + item.replyId + "&avatarId="
                        + item.threadId + "&personId=" + item.userId + "&sex=" + item.avatar
                        + "&smallImage=true&circle=true";
                observer.setImageChangeListener(new AnimatedImageCallback(effects, animationLayout, observer, x, y,
                        bubbleCallback));
                String[] options = {"circle"};
                SessionManager.getInstance().activity.appManager.requestHelper.gifLoader
                        .loadImageWithStyle(avatarUrl, observer, options);
            }
        } catch (Exception ex) {
            CrashReporter.report(ex, true);
        }
    }

    /**
     * Animates a masked letter before showing its final value.
     */
    public void animateLetter(int position, String final_value, final boolean reportPayment) {
        // Runs a 1.5s animator on each letter view tagged with this position; RandomLetterAnimator
        // updates the view during the run and WordGameAnimationListener gets final_value for the
        // end state.
        for (int i = 0; i < lettersLayout.getChildCount(); i++) {
            View child = lettersLayout.getChildAt(i);
            if (!(child instanceof TextView)) {
                continue;
            }
            final TextView letterview = (TextView) child;
            if (String.valueOf(position).equals(letterview.getTag())) {
                ValueAnimator colorAnimation = ValueAnimator.ofInt(0, 10);
                colorAnimation.setDuration(1500);
                letterview.setTextColor(activity.getResources().getColor(R.color.white));

                colorAnimation.addUpdateListener(new RandomLetterAnimator(this, letterview));
                colorAnimation.addListener(new WordGameAnimationListener(this, letterview, final_value));
                colorAnimation.start();

                // Each reveal with reportPayment lowers the shown reward by 5, but only when the
                // result stays above 10. Example: 30 becomes 25; 15 would give 10 and is left
                // unchanged. revealLetter passes its animate flag here, so a letter that occurs
                // twice costs twice.
                if (reportPayment) {
                    int deducted = state.diamonds - 5;
                    if (deducted > 10) {
                        state.diamonds = deducted;
                        diamondText.setText(String.valueOf(deducted));
                    }
                }
            }
        }
    }

    /**
     * Reveals the letters that are shown in the full answer but still hidden in the partial one.
     */
    public void syncAnswers(String partialAnswer, String fullAnswer) {
        // Null input is ignored.
        if (partialAnswer == null || fullAnswer == null) {
            return;
        }
        try {
            List<String> partialAnswers = splitGraphemes(partialAnswer);
            List<String> fullAnswers = splitGraphemes(fullAnswer);
            // Lengths are compared in graphemes. A hidden multi-char grapheme shows as several '*'
            // in a partial answer, so for example a partial "a**" (3 items) against a full "a"
            // plus an accented e (2 items) reveals nothing.
            if (partialAnswers.size() != fullAnswers.size()) {
                return;
            }
            for (int i = 0; i < partialAnswers.size(); i++) {
                String answer = partialAnswers.get(i);
                String letter = fullAnswers.get(i);
                if (answer.equals(String.valueOf('*')) && !letter.equals(String.valueOf('*'))) {
                    // Each revealed letter is shown everywhere it occurs, without animation and
                    // without the reward deduction.
                    revealLetter(letter, false);
                }
            }
        } catch (Exception ex) {
            CrashReporter.report(ex, true);
        }
    }

    /**
     * Restores the muted microphone and so it allows to talk
     */
    public void restoreMicrophone() {
        try {
            // Only the host acts, and only when the last sound started more than 10 seconds ago.
            if (isHost && lastSoundTime != null && DateUtils.currentTimeMillis() - lastSoundTime > 10000) {
                // avoid the mic from getting mute forever:
                if (audioManager.isMicrophoneMute()) {
                    audioManager.setMicrophoneMute(false);
                    activity.showToast("Microphone unmuted");
                }
                // Cleared even when the microphone was not muted, so this check acts once for each
                // played sound.
                lastSoundTime = null;
            }
        } catch (Exception ex) {
            CrashReporter.reportError(ex);
        }
    }

    /**
     * Refresh the full member replies stack in the game panel
     */
    public void refreshReplies() {
        try {
            // The row is rebuilt from scratch with visible, non-placeholder views.
            LinearLayout membersLayout = rootLayout.findViewById(R.id.broadcast_wordgame_members_layout);
            membersLayout.removeAllViews();
            if (state.replies != null && state.replies.size() > 0) {
                // each view is inserted in front, so add the oldest replies first
                for (int i = state.replies.size() - 1; i >= 0; i--) {
                    Reply reply = state.replies.get(i);
                    addMemberView(membersLayout, reply, false);
                }
            }
        } catch (Exception ex) {
            CrashReporter.report(ex, true);
        }
    }

    /**
     * Splits the text into graphemes (a char followed by its combining marks).
     */
    public List<String> splitGraphemes(String name) {
        // Each match is one non-mark code point followed by its combining marks, taken
        // possessively. Example: "cafe" with a combining accent after the e gives c, a, f and the
        // accented e, four items for five chars. Marks at the very start have no base char and are
        // not returned, and an empty string gives an empty list.
        List<String> result = new ArrayList<>();
        String boundary = "\\P{M}\\p{M}*+";
        Pattern pattern = Pattern.compile(boundary);
        Matcher matcher = pattern.matcher(name);
        while (matcher.find()) {
            String grapheme = matcher.group();
            result.add(grapheme);
        }
        return result;
    }

    /**
     * Shows the bravo button on the screen so we can celebrate the victory!
     */
    public void showBravoButton() {
        // Shown only when the member row has a view and the button is currently GONE, so repeated
        // calls while it is up do nothing.
        LinearLayout membersLayout = rootLayout.findViewById(R.id.broadcast_wordgame_members_layout);
        View imgView = membersLayout.getChildCount() > 0 ? membersLayout.getChildAt(0) : null;
        if (imgView == null) {
            return;
        }
        final TextView bravo = rootLayout.findViewById(R.id.broadcast_wordgame_bravo);
        if (bravo.getVisibility() != View.GONE) {
            return;
        }
        memberViews.clear();
        bravo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button hides itself before sending the bravo action to everyone; the cast
                // requires a WordGameBroadcast instance.
                bravo.setVisibility(View.GONE);
                ((WordGameBroadcast) WordGameBase.this).gameHost.apiClient
                        .sendCommand(new StringBuffer().append("<wg_action>bravo</wg_action>")
                                .append("<wg_notify>all</wg_notify>").toString());
            }
        });
        // INVISIBLE lets the button be measured before the posted runnable positions it.
        bravo.setVisibility(View.INVISIBLE);
        bravo.post(new Runnable() {
            @Override
            public void run() {
                try {
                    int[] location = new int[2];
                    // x first holds the offset that centers the button under the avatar, and is
                    // later moved into rootLayout coordinates.
                    int x = Math.round((imgView.getMeasuredWidth() - bravo.getMeasuredWidth()) / 2);
                    // keep the button above the chat grid
                    View gridView = activity.findViewById(R.id.broadcast_chat_grid_view);
                    gridView.getLocationOnScreen(location);
                    int chatBottomY = location[1];
                    int bottomOffset = Math.round(bravo.getMeasuredHeight() * 1.2f);
                    int yOffset = Math.round(bravo.getMeasuredHeight() * 0.5f);

                    imgView.getLocationOnScreen(location);
                    int imageX = location[0];
                    int imageY = location[1];
                    rootLayout.getLocationOnScreen(location);
                    x = imageX - location[0] + x;
                    // Places the button half its height below the first avatar.
                    int y = imageY - location[1] + imgView.getMeasuredHeight() + yOffset;
                    // If the button would reach past the top of the chat grid, it is lifted to 1.2
                    // button heights above that line. Example: grid top 1500, panel top 300,
                    // button 100 high, computed y 1200: 300 + 1200 + 100 > 1500, so y becomes 1500
                    // - 300 - 120 = 1080.
                    if (y + location[1] + bravo.getMeasuredHeight() > chatBottomY) {
                        y = chatBottomY - location[1] - bottomOffset;
                    }
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bravo.getLayoutParams();
                    params.leftMargin = x;
                    params.topMargin = y;
                    bravo.setLayoutParams(params);
                    bravo.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    CrashReporter.report(ex, true);
                }
            }
        });
    }

    /**
     * Shows the winner's avatar with the won diamonds.
     */
    public static void showDiamondReward(WordGameBase game, WordGameBase.Reply reply) {
        // Builds a vertical view with a green badge (diamond icon and +reward) above the 50dp
        // avatar, then hands it to the effects handler with the trophy image. The reward shown is
        // this game's state.diamonds, not the reply's running total.
        ImageView imgView = new ImageView(game.activity);
        int avatarSize = LayoutUtils.dpToPx(game.activity, 50);
        LinearLayout parent = new LinearLayout(game.activity);
        parent.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = LayoutUtils.dpToPx(game.activity, 20);
        lp.setMargins(0, margin, 0, 0);
        parent.setGravity(Gravity.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        parent.setLayoutParams(lp);
        LinearLayout receiverLayout = new LinearLayout(game.activity);
        receiverLayout.setOrientation(LinearLayout.HORIZONTAL);
        receiverLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int radius = LayoutUtils.dpToPx(game.activity, 2);
        receiverLayout.setPadding(radius * 2, radius, radius * 2, radius);
        receiverLayout.setBackground(game.activity.getResources().getDrawable(R.drawable.rounded_corners_nextmatch_greenbg));
        receiverLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        ImageView diamond = new ImageView(game.activity);

        int diamondSize = LayoutUtils.dpToPx(game.activity, 20);
        diamond.setLayoutParams(new LinearLayout.LayoutParams(diamondSize, diamondSize));
        diamond.setImageDrawable(game.activity.getResources().getDrawable(R.drawable.icon_diamond_blue));

        TextView diamondText = new TextView(game.activity);
        diamondText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        diamondText.setText("+" + String.valueOf(game.state.diamonds));
        diamondText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        diamondText.setTypeface(null, Typeface.BOLD);
        diamondText.setTextColor(game.activity.getResources().getColor(R.color.nearWhite));
        receiverLayout.addView(diamond);
        receiverLayout.addView(diamondText);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(avatarSize, avatarSize);
        imgView.setLayoutParams(layoutParams);
        // The margins are set after setLayoutParams but on the same params object, so the 4dp top
        // margin still takes effect at layout.
        layoutParams.setMargins(0, LayoutUtils.dpToPx(game.activity, 4), 0, 0);
        game.loadAvatar(imgView, reply.item);

        parent.addView(receiverLayout);
        parent.addView(imgView);
        DiamondRewardCallback clientCallback = new DiamondRewardCallback(game, reply);
        // DiamondRewardCallback receives the game and the reply for the step after the effect.
        game.gameHost.commandHandler.showWordGameImage(R.drawable.icon_trophy, parent, clientCallback);
    }

    /**
     * Flies a cross over the avatar of the latest reply.
     */
    public static void showCrossAnimation(final WordGameBase game, WordGameBase.Reply reply) {
        // A cross half the screen width is centered on the animation layer and then flown to child
        // 0 of the member row, the newest reply. Posting the runnable lets the cross be laid out
        // first, so its starting position is known.
        LinearLayout membersLayout = game.rootLayout.findViewById(R.id.broadcast_wordgame_members_layout);
        View imgView = membersLayout.getChildAt(0);
        BroadcastEffects effects = game.gameHost.commandHandler;
        WordGameResultCallback callback = new WordGameResultCallback(game, imgView, reply);
        AppCompatActivity effectsActivity = effects.activity;
        try {
            if (effectsActivity instanceof LiveVideoBroadcastActivity) {
                RelativeLayout animationLayout = effectsActivity.findViewById(R.id.broadcast_gif_animation_view);
                ImageView cross = new ImageView(effects.activity);
                cross.setTag(R.layout.broadcast_wordgame_view, "wordgame");
                cross.setImageDrawable(effects.activity.getResources().getDrawable(R.drawable.icon_cross_black));
                int size = LayoutUtils.getScreenSize(effects.activity).x / 2;
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                cross.setLayoutParams(lp);
                // Inserted at index 0, beneath the overlays already on the layer.
                animationLayout.addView(cross, 0);
                cross.post(new FlyToTargetRunnable(effects, imgView, cross, animationLayout, callback));
            }
        } catch (Exception ex) {
            CrashReporter.report(ex, true);
        }
    }

    /**
     * Shows the similarity of a reply with the answer in a pop-up.
     */
    public static void showSimilarityPopup(WordGameBase game, WordGameBase.Reply reply) {
        try {
            // measure the similarity:
            int similarity = game.computeSimilarity(reply);
            LinearLayout membersLayout = game.rootLayout.findViewById(R.id.broadcast_wordgame_members_layout);
            final int[] location = new int[2];
            int[] video_location = new int[2];
            membersLayout.getLocationOnScreen(location);
            game.rootLayout.getLocationOnScreen(video_location);
            // x is the horizontal middle of the game panel on screen; y is 16dp above the bottom
            // of the member row.
            int x = video_location[0] + game.rootLayout.getMeasuredWidth() / 2;
            int y = location[1] + membersLayout.getMeasuredHeight() - LayoutUtils.dpToPx(game.activity, 16);
            game.gameHost.commandHandler.showSimilarity(similarity, x, y, new NoOpCallback(game));
        } catch (Exception ex) {
            CrashReporter.report(ex, true);
        }
    }

    /**
     * Handles a letter bought by the given user.
     */
    public void onLetterBought(ChatItem person, String xml) {
        // A purchase without an id, or for another game id, is ignored; a null state.id matches
        // nothing.
        String value = LayoutUtils.extractTag(xml, "wg_id");
        if (StringUtils.isEmpty(value) || !Long.valueOf(Long.parseLong(value)).equals(state.id)) {
            return;
        }
        int index = Integer.parseInt(LayoutUtils.extractTag(xml, "wg_index"));
        int price = Integer.parseInt(LayoutUtils.extractTag(xml, "wg_price"));
        Buyer buyer = null;
        if (state.buyers != null && state.buyers.size() > 0) {
            // A repeat purchase of the same index by the same user updates that entry instead of
            // adding a second one.
            for (Buyer existing : state.buyers) {
                if (existing.buyer != null && person.userId.equals(existing.buyer.userId) && existing.index == index) {
                    buyer = existing;
                    break;
                }
            }
        }
        if (state.buyers == null) {
            state.buyers = new ArrayList<>();
        }
        if (buyer == null) {
            buyer = new Buyer();
            state.buyers.add(buyer);
        }
        buyer.buyer = person;
        buyer.index = index;
        buyer.price = price;
        refreshBoughtLetters();
        // Only the first letter view with the bought index gets the sound and the flying buyer
        // avatar; PositionAnimationObserver is set on the buyer image and receives the letter view
        // as its target.
        for (int i = 0; i < lettersLayout.getChildCount(); i++) {
            View child = lettersLayout.getChildAt(i);
            if (!(child instanceof TextView)) {
                continue;
            }
            TextView letterview = (TextView) child;
            if (String.valueOf(buyer.index).equals(letterview.getTag())) {
                playSound("buyletter", 9997, false);
                BroadcastEffects effects = gameHost.commandHandler;
                ChatItem buyerItem = buyer.buyer;
                int buyerPrice = buyer.price;
                ResultCallback callback = new ResultCallback() {
                    @Override
                    public void onFailed(Object... args) {
                    }

                    @Override
                    public void onSuccesfull(Object... args) {
                    }
                };
                AppCompatActivity effectsActivity = effects.activity;
                try {
                    if (effectsActivity instanceof LiveVideoBroadcastActivity) {
                        RelativeLayout animationLayout = effectsActivity.findViewById(R.id.broadcast_gif_animation_view);
                        View buyerView = effects.activity.getLayoutInflater()
                                .inflate(R.layout.broadcast_wordgame_buyingperson, null);
                        buyerView.setOnClickListener(new LiveVideoClickListener(effects, buyerItem));
                        // The buyer view starts invisible and goes behind the other overlays on
                        // the animation layer.
                        buyerView.setVisibility(View.INVISIBLE);
                        buyerView.setTag(R.layout.broadcast_wordgame_view, "wordgame");
                        ((TextView) buyerView.findViewById(R.id.broadcast_wordgame_buyer_price))
                                .setText("+" + String.valueOf(buyerPrice));
                        ImageViewObserver observer = buyerView.findViewById(R.id.broadcast_wordgame_buyer_img);
                        animationLayout.addView(buyerView, 0);
                        String avatarUrl = AppUtils.getServerBaseUrl() + "/image?fileId=" + buyerItem.replyId
                                + "&avatarId=" + buyerItem.threadId + "&personId=" + buyerItem.userId + "&sex="
                                + buyerItem.avatar + "&smallImage=true&circle=true";
                        observer.setImageChangeListener(new PositionAnimationObserver(effects, buyerView, letterview, callback));
                        String[] options = {"circle"};
                        SessionManager.getInstance().activity.appManager.requestHelper.gifLoader
                                .loadImageWithStyle(avatarUrl, observer, options);
                    }
                } catch (Exception ex) {
                    CrashReporter.report(ex, true);
                }
                break;
            }
        }
        // The price is added to the host's counter and, when the buyer is this device's user,
        // taken from the local balance; both happen even when no letter view matched.
        Session session = gameHost.currentUser;
        if (session.count == null) {
            session.count = 0;
        }
        Session session1 = gameHost.currentUser;
        session1.count = session1.count + price;
        gameHost.updateCounters();
        if (AppState.instance.cache.userId.equals(person.userId)) {
            BroadcastScreen.decrementBalance(person.userId, price);
        }
    }

    /**
     * Processes the next received reply in the queue.
     */
    public synchronized void processNextReply() {
        // report the new visual queue state:
        updateReplyCounter();

        // The counter is updated before the removal, so it still includes the reply taken here.
        // processing is cleared only when nothing is left; otherwise the next reply goes to
        // addReply and the flag stays as it is.
        if (!replyQueue.isEmpty()) {
            Reply reply = replyQueue.remove(0);
            addReply(reply);
        } else {
            processing = false;
        }
    }

    /**
     * Plays the given game sound.
     */
    public final void playSound(String name, final Integer key, final boolean duration) {
        // Sounds come from the assets as game/wordgame_<name>.mp3. The host plays at 0.2 volume,
        // while other devices pass null. lastSoundTime is set before playback, so
        // restoreMicrophone measures its 10 seconds from here.
        if (!soundEnabled) {
            return;
        }
        String path = "asset:///game/wordgame_" + name + ".mp3";
        Float vol = isHost ? Float.valueOf(0.2f) : null;
        lastSoundTime = DateUtils.currentTimeMillis();
        audioPlayer.playEntry(key, path, duration, vol, new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // remove the finished sound unless it was started with duration
                if (playbackState == Player.STATE_ENDED && !duration) {
                    audioPlayer.removeEntry(key);
                }
            }
        });

    }

    /**
     * Formats the remaining time as mm:ss
     */
    public String formatTime(int time) {
        // Example: 125 gives m 2, s 5 and "02:05". Minutes are not capped, so 3600 gives "60:00".
        int m = time / 60;
        int s = time - m * 60;
        return (m < 10 ? "0" + m : String.valueOf(m)) + (s < 10 ? ":0" : ":") + s;
    }

    /**
     * Hides the winners panel if there are no winners.
     */
    public void refreshWinners(boolean layoutOnly) {
        try {
            if (rootLayout == null) {
                return;
            }
            // layoutOnly resizes the panel without rebuilding the avatar list.
            View sv = rootLayout.findViewById(R.id.broadcast_wordgame_winners_scroll);
            if (winners.size() > 0) {
                sv.setVisibility(View.VISIBLE);
                // Default height: the panel height less 20dp.
                sv.getLayoutParams().height = rootLayout.getMeasuredHeight() - LayoutUtils.dpToPx(activity, 20);
                // when the keyboard is hidden leave space for the bottom buttons:
                View bottomView = activity.findViewById(R.id.broadcast_bottom_right_layout);
                if (isHost) {
                    // give some inner margin to the winners scrollview
                    sv.setPadding(0, LayoutUtils.dpToPx(activity, 10), 0, 0);
                }
                if (bottomView.getVisibility() == View.VISIBLE && !activity.isKeyboardVisible()) {
                    int[] location = new int[2];
                    bottomView.getLocationOnScreen(location);
                    int y = location[1];
                    sv.getLocationOnScreen(location);
                    int svTop = location[1];
                    int margin = LayoutUtils.dpToPx(activity, 10);
                    // Example: bottom buttons at y 1800, scroll top at 1200 and a 30px margin give
                    // a height of 570px.
                    sv.getLayoutParams().height = y - svTop - margin;
                }
                if (!layoutOnly) {
                    LinearLayout layout = rootLayout.findViewById(R.id.broadcast_wordgame_winners_layout);
                    layout.removeAllViews();
                    int size = LayoutUtils.dpToPx(activity, 40);
                    int margin = LayoutUtils.dpToPx(activity, 10);
                    int count = 0;
                    // At most seven winner avatars are added, since count is checked after each
                    // add.
                    for (Reply reply : winners) {
                        View parent = activity.getLayoutInflater().inflate(R.layout.broadcast_wordgame_winners_item, null);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                        lp.topMargin = margin;
                        parent.setLayoutParams(lp);
                        ImageView image = (ImageView) parent.findViewById(R.id.broadcast_wordgame_winner_image);
                        loadAvatar(image, reply.item);
                        final TextView diamondText = (TextView) parent.findViewById(R.id.broadcast_wordgame_diamondcount);
                        diamondText.setText("+" + String.valueOf(reply.diamonds));
                        diamondText.setVisibility(View.VISIBLE);
                        final Reply currentReply = reply;
                        parent.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                gameHost.openProfile(currentReply.item);
                            }
                        });
                        layout.addView(parent);
                        count++;
                        if (count > 6) {
                            break;
                        }
                    }
                }
            } else {
                sv.setVisibility(View.GONE);
            }
            // layoutPanels runs in both branches, so the panel width and alignment follow whether
            // winners exist.
            layoutPanels();
        } catch (Exception ex) {
            CrashReporter.report(ex, true);
        }
    }

    /**
     * Hides the answer link and shows the game result
     */
    public final void showRouletteResult(boolean winner) {
        try {
            if (rootLayout == null) {
                return;
            }
            // The answer link disappears in both outcomes, and the info label that otherwise holds
            // the queue counter takes the result text.
            View answerButton = rootLayout.findViewById(R.id.broadcast_wordgame_answerlink);
            answerButton.setVisibility(View.GONE);

            TextView infoText = rootLayout.findViewById(R.id.broadcast_wordgame_info);
            String text;
            if (winner) {
                infoText.setTextColor(activity.getResources().getColor(R.color.material_green_200));
                text = StringUtils.getString(R.string.broadcast_roulette_success);
            } else {
                infoText.setTextColor(activity.getResources().getColor(R.color.material_red_200));
                text = StringUtils.getString(R.string.broadcast_roulette_result_fail);
            }
            infoText.setText(text);
        } catch (Exception ex) {
            CrashReporter.report(ex, true);
        }
    }

    /**
     * Loads the given avatar into the view.
     */
    public final void loadAvatar(ImageView image, ChatItem item) {
        // The image URL is built from the item's reply id, thread id, user id and avatar fields;
        // the animation methods build the same query.
        String avatar_url = AppUtils.getServerBaseUrl() + "/image?fileId=" + item.replyId
                + "&avatarId=" + item.threadId + "&personId=" + item.userId + "&sex=" + item.avatar
                + "&smallImage=true&circle=true";
        String[] options = {"circle"};
        SessionManager.getInstance().activity.appManager.requestHelper.gifLoader.loadImageWithStyle(avatar_url, image, options);
    }

    /**
     * Computes the answer similarity in percentage: 0-100%.
     * Based on Levenshtein Distance algorithm.
     */
    public final int computeSimilarity(Reply r2) {
        // The longer string is the divisor, case is ignored, and two empty strings score 100.
        // Example: "apple" against "apply" has a distance of 1 over a length of 5, so (5 - 1) / 5
        // = 0.8 and the result is 80.
        String longer = state.answer;
        String shorter = r2.answer;
        if (longer.length() < shorter.length()) {
            String c = longer;
            longer = shorter;
            shorter = c;
        }
        int longerLength = longer.length();
        double similarity = longerLength == 0 ? 1.0d : (((double) longerLength) - ((double) StringUtils.computeLevenshteinDistance(longer.toLowerCase(), shorter.toLowerCase()))) / ((double) longerLength);
        if (similarity < 0) {
            similarity = 0;
        }
        int diff = (int) Math.round(similarity * 100);
        return diff;
    }

    /**
     * Ends the game and shows its result
     */
    public void endGame(boolean success) {
        try {
            // The timer is cancelled first so no further tick reveals letters or calls endGame
            // again; revealAll then shows the answer, which also makes isGameOver true. The queue
            // is cleared so pending guesses are not judged after the result.
            cancelTimer();
            revealAll();
            showRouletteResult(success);
            // clear all entries so they don't get processed again:
            replyQueue.clear();
            if (!success) {
                // play the end of game sound:
                playSound("end", 9992, false);
            }
            state.finished = true;
            if (success) {
                showBravoButton();
            }
        } catch (Exception ex) {
            CrashReporter.report(ex, true);
        }
    }

    /**
     * Reveals one random hidden letter. Returns false when the game got over.
     */
    public boolean revealRandomLetter(boolean player) {
        try {
            // answerLength counts letters without spaces and displayed counts hidden ones, so
            // their difference is the number of visible letters; last holds while that number is
            // below threshold. Example: 8 letters with 1 space, 5 hidden, threshold 3: 7 - 5 = 2 <
            // 3, so last is true.
            int answerLength = state.letters.size() - StringUtils.countMatches(state.letters, " ");
            int displayed = StringUtils.countMatches(state.displayed, String.valueOf('*'));
            boolean last = answerLength - displayed < state.threshold;
            ImageView openLetterView = rootLayout.findViewById(R.id.broadcast_wordgame_openletter);
            // Once the host is at or past the threshold, the open-letter icon switches to its
            // blocked image and a hint is shown; the tag keeps this from repeating.
            if (!last && isHost && openLetterView.getTag() == null) {
                openLetterView.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_integrated_text_blocked));
                // show the hint only once
                openLetterView.setTag("text-blocked");
                String manualLetterMsg = StringUtils.getString(R.string.broadcast_wordgame_diamond_manual_letter);
                AppUtils.showTooltip(openLetterView, manualLetterMsg, Tooltip.Gravity.TOP, 4000);
            }

            // reveal only one missing letter, by random selection:
            if (displayed > 0 && (last || !player)) {
                List<String> all = state.displayed;
                // rand runs from 1 to the hidden count, and the loop stops at the rand-th '*'.
                // Example: displayed *, a, *, * with rand 2 picks index 2; revealLetter then shows
                // that grapheme at every position it occurs.
                int rand = new Random().nextInt(displayed) + 1;
                int replaced = 0;
                for (int i = 0; i < all.size(); i++) {
                    String letter = all.get(i);
                    // only hidden letters need to get revealed:
                    if (letter.equals(String.valueOf('*'))) {
                        replaced += 1;
                    }
                    if (replaced == rand) {
                        String newletter = state.letters.get(i);
                        revealLetter(newletter, true);
                        break;
                    }
                }
                playSound("openletter", 9993, false);
            }
            // When nothing is hidden any more, the game ends as not won and false is returned; an
            // exception is reported and the method returns true.
            if (state.answer.equalsIgnoreCase(state.answered)) {
                // all letters are revealed, so the game is over
                endGame(false);
                return false;
            }
        } catch (Exception ex) {
            CrashReporter.report(ex, true);
        }
        return true;
    }

    /**
     * Builds the displayed answer, with a '*' for every char of a hidden letter.
     */
    public String buildDisplayAnswer(List<String> letters, List<String> displayed) {
        // Each hidden grapheme becomes as many '*' as it has chars, so the result keeps the
        // answer's char length. Example: letters c, a and an accented e of two chars, with only c
        // shown, give "c***".
        StringBuffer answer = new StringBuffer();
        for (int i = 0; i < displayed.size(); i++) {
            String letter = displayed.get(i);
            if (letter.equals(String.valueOf('*'))) {
                String hidden = letters.get(i);
                for (int j = 0; j < hidden.length(); j++) {
                    answer.append('*');
                }
            } else {
                answer.append(letter);
            }
        }
        return answer.toString();
    }

    /**
     * Returns the view's screen location shifted 20dp right and 20dp down, used as the target
     * point for the avatar animations.
     */
    public final Point getViewPosition(View v) {
        int[] imgLocation = new int[2];
        v.getLocationOnScreen(imgLocation);
        int offset = LayoutUtils.dpToPx(activity, 20);
        Point location = new Point();
        location.x = imgLocation[0] + offset;
        location.y = imgLocation[1] + offset;
        return location;
    }

    /**
     * Uses exact, case-sensitive equality, while addReply and the timer compare answers ignoring
     * case; a null state also counts as over.
     */
    public boolean isGameOver() {
        return state == null || state.finished || state.answer.equals(state.answered);
    }

    /**
     * Subclasses decide how a reply leaves this device.
     */
    public abstract void sendReply(Reply reply);

    /**
     * True while one of the game's dialogs is open.
     */
    public abstract boolean isDialogShowing();

    /**
     * Extracts the reply element from this xml tag
     */
    public Reply parseReply(ChatItem chatItem, String xml, boolean forWinner) {
        // A given chatItem is used as the sender; otherwise the profile is read from the
        // wg-prefixed tags. Numeric tags are parsed only when present, and with forWinner only the
        // diamonds, id and profile are read, matching buildReplyXml.
        Reply reply = new Reply();
        reply.item = chatItem == null ? app.api.mapper.AppUtils.readProfile(xml, "wg") : chatItem;
        String diamond = LayoutUtils.extractTag(xml, "wg_wdiamond");
        if (!StringUtils.isEmpty(diamond)) {
            reply.diamonds = Integer.parseInt(diamond);
        }
        String idtag = LayoutUtils.extractTag(xml, "wg_id");
        if (!StringUtils.isEmpty(idtag)) {
            reply.id = Long.parseLong(idtag);
        }
        if (!forWinner) {
            reply.answer = decodeXmlText(LayoutUtils.extractTag(xml, "wg_manswer"));
            reply.winner = Boolean.valueOf(LayoutUtils.extractTag(xml, "wg_winner"));
            reply.loser = Boolean.valueOf(LayoutUtils.extractTag(xml, "wg_loser"));
            String tryCount = LayoutUtils.extractTag(xml, "wg_tryCount");
            if (!StringUtils.isEmpty(tryCount)) {
                reply.tryCount = Integer.parseInt(tryCount);
            }
        }
        return reply;
    }

    /**
     * Replaces &amp; last so that an encoded ampersand cannot form a new entity: "&amp;lt;"
     * becomes "&lt;", not "<".
     */
    private static String decodeXmlText(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
    }
}
