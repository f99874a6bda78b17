/*
 * Runs a word-guessing mini game inside a live broadcast. The host enters a question, a hidden
 * answer, a diamond amount and a time in showDefinitionDialog, and viewers then guess the answer
 * or buy single hidden letters. The host builds GameState, draws it through showGameView and
 * renderLetters, and sends it out through apiClient.sendCommand as tag-delimited strings keyed by
 * wg_action. Viewers rebuild the same view in onMessage from those strings. Inherited fields such
 * as state, rootLayout, paused, retryCount, processing and replyQueue carry the game between these
 * paths, and closeGame resets them. A question archive and a per-game try count are kept in
 * SharedPreferences.
 */
package app.broadcast.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import app.api.mapper.CoinRequiredDialog;
import app.api.mapper.CoinRequiredDialog;
import app.api.mapper.AppState;
import app.image.LayoutUtils;
import app.network.RequestHelper;
import app.model.ChatItem;
import app.api.mapper.AppState;
import app.support.AppUtils;
import app.support.PreferenceStore;
import app.support.StringUtils;
import app.support.CrashReporter;

import com.erra.dating.app.R;
import com.google.android.flexbox.FlexboxLayout;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.activity.MainActivity;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class WordGameBroadcast extends WordGameBase
{
    // Close other open panels of the host before a game starts
    public static void stopHostResources(WordGameBroadcast game)
    {
        // Only the host's side is touched. For a viewer this method does nothing, so calling it
        // unconditionally before a game starts is harmless.
        if (game.isHost)
        {
            // panelState can be null before the emoticon panel was ever shown, so it is checked
            // before its visible flag is read.
            if (game.gameHost.emoticonPanel.panelState != null && game.gameHost.emoticonPanel.panelState.visible)
            {
                game.gameHost.emoticonPanel.setPanelVisibility(false);
            }
            if (game.gameHost.giftPanel.isOpen())
            {
                game.gameHost.giftPanel.close(false, true, null);
            }
            // The host's current word game is closed with false, so closeGame skips
            // sendEnableState and no enabledisable message goes out for this internal reset.
            WordGameBroadcast miniGame = game.gameHost.wordGame;
            if (miniGame != null && miniGame.gameActive)
            {
                miniGame.closeGame(false);
            }
        }
    }

    /**
     * Shown to the host when a letter tile is tapped. The confirmation only appears while the
     * tile's displayed entry is still '*', meaning hidden; an already open letter produces no
     * dialog. A bad index throws inside the try and is reported instead of crashing the click
     * handler.
     */
    public static void confirmOpenLetter(WordGameBroadcast game, int index)
    {
        try
        {
            if (game.state.displayed.get(index).equals(String.valueOf('*')))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(game.activity, R.style.RoundedDialog);
                builder.setTitle(StringUtils.getString(R.string.general_confirmation));
                builder.setMessage(StringUtils.getString(R.string.broadcast_wordgame_confirm_open_letter));
                // LetterOpenDialogListener receives the game and the index, so the reveal itself
                // happens only after the host presses OK.
                builder.setPositiveButton(R.string.general_okay, new LetterOpenDialogListener(game, index));
                builder.setNegativeButton(R.string.general_cancel, new ConfirmDismissListener(game));
                builder.create().show();
            }
        }
        catch (Exception e)
        {
            CrashReporter.report(e, true);
        }
    }

    /**
     * Chooses one of three outcomes from the hasBuyers flag and the game's state. If someone
     * already bought the letter, a dialog lists the buyers. If nobody did and the game runs, the
     * purchase flow in confirmBuyLetter starts directly. If the game is over, only a snackbar
     * appears. renderLetters passes true only when a Buyer entry with this index exists.
     */
    public static void showBuyers(WordGameBroadcast game, int index, boolean hasBuyers)
    {
        if (hasBuyers)
        {
            try
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(game.activity, R.style.RoundedDialog);
                View dialogView = game.activity.getLayoutInflater().inflate(R.layout.broadcast_wordgame_buyers, null);
                TextView askBuyLetter = (TextView) dialogView.findViewById(R.id.broadcast_wordgame_ask_buy_letter);
                // The buy offer inside the buyers dialog appears only for a viewer, while the game
                // runs and while the letter is still hidden. The host can never buy its own
                // letters.
                if (!game.isHost && !game.isGameOver() && game.state.displayed.get(index).equals(String.valueOf('*')))
                {
                    int price = game.calculateBuyPrice();
                    // calculateBuyPrice returns -1 when no letter is hidden and at least 5
                    // otherwise, so this check only filters out the case where nothing is left to
                    // buy.
                    if (price > 0)
                    {
                        askBuyLetter.setVisibility(View.VISIBLE);
                        askBuyLetter.setText(StringUtils.getString(R.string.broadcast_wordgame_confirm_buy_letter, Integer.valueOf(price)));
                        // dialogView gets the created dialog as its tag further down, which is how
                        // this listener can reach and close the dialog after the offer is tapped.
                        askBuyLetter.setOnClickListener(new ItemActionClickListener(game, index, dialogView));
                    }
                }
                LinearLayout buyersLayout = (LinearLayout) dialogView.findViewById(R.id.broadcast_wordgame_buyers_layout);
                List<Buyer> buyers = game.state.buyers;
                // state.buyers holds purchases for every letter. The loop below keeps only those
                // whose index matches the tapped tile, so a letter without matching entries yields
                // an empty list area.
                if (buyers != null && buyers.size() > 0)
                {
                    int margin = LayoutUtils.dpToPx(game.activity, 10);
                    for (Buyer buyer: game.state.buyers)
                    {
                        if (buyer.index == index)
                        {
                            LinearLayout row = new LinearLayout(game.activity);
                            row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            row.setGravity(Gravity.CENTER_VERTICAL);
                            row.setOrientation(LinearLayout.HORIZONTAL);
                            row.setHorizontalGravity(Gravity.CENTER);
                            ((LinearLayout.LayoutParams) row.getLayoutParams()).topMargin = margin;

                            ImageView avatar = new ImageView(game.activity);
                            int avatarSize = LayoutUtils.dpToPx(game.activity, 45);
                            avatar.setLayoutParams(new LinearLayout.LayoutParams(avatarSize, avatarSize));
                            // The avatar address is built from the server base URL and fields of
                            // the buyer's record, and requests a small circular image. Changing a
                            // field here changes which image the server returns.
                            String imageUrl = AppUtils.getServerBaseUrl() + "/image?fileId=" + buyer.buyer.replyId + "&avatarId=" + buyer.buyer.threadId
                                    + "&personId=" + buyer.buyer.userId + "&sex=" + buyer.buyer.avatar + "&smallImage=true&circle=true";
                            RequestHelper imageManager = MainActivity.appManager.requestHelper;
                            String[] options = {"circle"};
                            imageManager.gifLoader.loadImageWithStyle(imageUrl, avatar, options);

                            TextView nameView = new TextView(game.activity);
                            // Long names are cut to 15 characters so the row stays narrow inside
                            // the dialog.
                            nameView.setText(StringUtils.truncate(buyer.buyer.name, 15, true));
                            nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            nameView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                            LinearLayout infoLayout = new LinearLayout(game.activity);
                            infoLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            infoLayout.setOrientation(LinearLayout.VERTICAL);
                            infoLayout.setGravity(Gravity.CENTER_VERTICAL);
                            ((LinearLayout.LayoutParams) infoLayout.getLayoutParams()).leftMargin = margin;

                            TextView priceView = new TextView(game.activity);
                            // The price paid is shown with a plus sign. For example, a buyer.price
                            // of 12 is displayed as "+12" next to the coin icon.
                            priceView.setText("+" + String.valueOf(buyer.price));
                            priceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            priceView.setTypeface(null, Typeface.BOLD);
                            priceView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                            ImageView coinView = new ImageView(game.activity);
                            int coinSize = LayoutUtils.dpToPx(game.activity, 20);
                            coinView.setLayoutParams(new LinearLayout.LayoutParams(coinSize, coinSize));
                            coinView.setImageDrawable(game.activity.getResources().getDrawable(R.drawable.icon_coins_yellow));
                            ((LinearLayout.LayoutParams) coinView.getLayoutParams()).leftMargin = LayoutUtils.dpToPx(game.activity, 6);

                            LinearLayout priceLayout = new LinearLayout(game.activity);
                            priceLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            priceLayout.setOrientation(LinearLayout.HORIZONTAL);
                            priceLayout.setGravity(Gravity.CENTER_VERTICAL);
                            priceLayout.addView(priceView);
                            priceLayout.addView(coinView);

                            infoLayout.addView(nameView);
                            infoLayout.addView(priceLayout);
                            row.addView(avatar);
                            row.addView(infoLayout);
                            // Each buyer row opens that buyer through UserClickListener, so
                            // tapping a name in the list acts on that person.
                            row.setOnClickListener(new UserClickListener(game, buyer));
                            buyersLayout.addView(row);

                            // the current user already bought this letter
                            if (AppState.instance.cache.userId.equals(buyer.buyer.userId))
                            {
                                askBuyLetter.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                builder.setView(dialogView);
                builder.setPositiveButton(R.string.general_okay, new LetterBuyersDismissListener(game));
                Dialog dialog = builder.create();
                // Stored in the view's tag so that listeners holding only dialogView, such as
                // ItemActionClickListener, can dismiss the dialog.
                dialogView.setTag(dialog);
                dialog.show();
            }
            catch (Exception e)
            {
                CrashReporter.report(e, true);
            }
        }
        else if (!game.isGameOver())
        {
            // No purchase exists for this tile yet, so the viewer goes straight to the price
            // confirmation instead of an empty buyers list.
            game.confirmBuyLetter(index);
        }
        else
        {
            game.activity.showSnackBar(StringUtils.getString(R.string.broadcast_wordgame_over));
        }
    }

    /**
     * Sends a viewer's guess to everyone. The raw text is kept in pendingData so that reopening
     * the answer dialog shows what was last typed. The trimmed text goes into a Reply whose
     * tryCount is the incremented retryCount. The try count is then saved so that it survives
     * leaving and rejoining the same game.
     */
    public static void submitAnswer(WordGameBroadcast game, AppCompatEditText answerText)
    {
        game.activity.removeKeyboardListeners(R.id.live_video_view);
        // confirmDialog is the answer dialog created by the answer link in showGameView. It is
        // closed before the message is sent.
        game.confirmDialog.dismiss();
        game.pendingData = answerText.getText().toString();
        String answer = answerText.getText().toString().trim();
        Reply reply = game.new Reply();
        reply.answer = answer;
        // Pre-increment, so the first guess of a game is sent with tryCount 1, the second with 2,
        // and so on.
        reply.tryCount = ++game.retryCount;
        // server message
        game.gameHost.apiClient.sendCommand(new StringBuffer()
                .append("<wg_action>reply</wg_action>")
                .append("<wg_notify>all</wg_notify>")
                .append(new StringBuilder().append("<wg_id>").append(game.state.id).append("</wg_id>").toString())
                .append(game.buildReplyXml(reply, false))
                .toString());
        GameState current = game.state;
        if (current != null && current.id != null)
        {
            // Save try count locally
            PreferenceStore store = MainActivity.appManager.preferences;
            // The stored value has the form gameId_tryCount. For example, game 42 after the third
            // guess is stored as "42_3", which loadTryCount splits on '_' again. Only one such
            // entry exists, so starting a new game overwrites the count of the previous one.
            String tryCount = new StringBuilder().append(String.valueOf(game.state.id)).append("_").append(game.retryCount).toString();
            SharedPreferences prefs = store.prefs;
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("BROADCAST_WORDGAME_TRYCOUNT", tryCount);
                editor.apply();
            }
        }
    }

    /**
     * Before a guess is sent, the viewer must confirm paying state.diamonds. CoinRequiredDialog
     * shows the amount and a message built from it, and TextInputCallback holds the game and the
     * typed text for when the user confirms.
     */
    public static void confirmReplyCost(WordGameBroadcast game, AppCompatEditText answerText)
    {
        int diamonds = game.state.diamonds;
        CoinRequiredDialog.instance.showCoinRequiredPopup(diamonds, StringUtils.getString(R.string.general_confirmation),
                StringUtils.getString(R.string.broadcast_wordgame_looser_sendreply, String.valueOf(diamonds)),
                StringUtils.getString(R.string.general_okay), "wordgame", new TextInputCallback(game, answerText));
    }

    /**
     * Prepends the current question to the archive stored under BROADCAST_WORDGAME_QUESTIONS.
     * Entries have the form question^answer, are separated by '|' and are ordered newest first. An
     * older entry with the same question is removed first, so a repeated question moves to the
     * front instead of appearing twice.
     */
    public static void saveQuestions(WordGameBroadcast game)
    {
        String archive = null;
        PreferenceStore store = null;
        try
        {
            store = MainActivity.appManager.preferences;
            SharedPreferences prefs = store.prefs;
            if (prefs != null)
            {
                archive = prefs.getString("BROADCAST_WORDGAME_QUESTIONS", null);
            }
            String questions = game.state.question + "^" + game.state.answer;
            if (!StringUtils.isBlank(archive))
            {
                // For example, archive "b^2|a^1" and a new question "a" with answer "9" give
                // "a^9|b^2|". The trailing '|' left by removeQuestion is ignored by the split in
                // loadArchive.
                questions = questions + "|" + game.removeQuestion(archive, game.state.question);
                // keep at most 50 questions, drop the oldest one
                if (StringUtils.countOccurrences(questions, "\\|") > 50)
                {
                    // Only the part after the last '|', the oldest entry, is cut, and only once
                    // per save. The archive therefore grows by at most one entry and then shrinks
                    // by one.
                    questions = questions.substring(0, questions.lastIndexOf("|"));
                }
            }
            SharedPreferences savePrefs = store.prefs;
            if (savePrefs != null)
            {
                SharedPreferences.Editor editor = savePrefs.edit();
                editor.putString("BROADCAST_WORDGAME_QUESTIONS", questions);
                editor.apply();
            }
        }
        catch (Exception e)
        {
            // If anything above throws, the stored archive is deleted outright. commit writes
            // synchronously here, so the next save starts from an empty archive instead of failing
            // on the same content again.
            if (store != null)
            {
                SharedPreferences prefs = store.prefs;
                if (prefs != null)
                {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("BROADCAST_WORDGAME_QUESTIONS");
                    editor.commit();
                }
            }
            CrashReporter.report(e, true);
        }
    }

    /**
     * Ends the game once every letter is open, comparing answered with answer ignoring case. The
     * flag passed to endGame is true only when at least one reply in state.replies is marked as
     * the winner.
     */
    public final void refreshAnswerState()
    {
        if (state != null && state.answer.equalsIgnoreCase(state.answered))
        {
            boolean gameOver = false;
            if (state.replies != null)
            {
                for (Reply reply: state.replies)
                {
                    if (reply.winner)
                    {
                        gameOver = true;
                        break;
                    }
                }
            }
            endGame(gameOver);
        }
    }

    /**
     * Removes the game's floating animations from the shared animation container. Only children
     * tagged "wordgame" under the layout resource key are touched, so animations of other features
     * stay. The listener is removed before cancel so that cancelling does not trigger the
     * listener's callbacks. Failures are only logged.
     */
    public final void removeAnimatedViews()
    {
        try
        {
            RelativeLayout view = activity.findViewById(R.id.broadcast_gif_animation_view);
            for (int i = 0; i < view.getChildCount(); i++)
            {
                View child = view.getChildAt(i);
                if ("wordgame".equals(child.getTag(R.layout.broadcast_wordgame_view)))
                {
                    if (child.getAnimation() != null)
                    {
                        child.getAnimation().setAnimationListener(null);
                        child.getAnimation().cancel();
                        child.clearAnimation();
                    }
                    gameHost.commandHandler.removeViewSafely(view, child);
                }
            }
        }
        catch (Exception e)
        {
            CrashReporter.log(e);
        }
    }

    /**
     * Rebuilds the tile row from scratch on every call. It creates one 21dp TextView per entry of
     * state.letters and shows the matching entry of state.displayed. Tiles whose displayed entry
     * is '*' show a blank and spaces become invisible, so letters and displayed must be the same
     * length. After layout, a posted check moves the whole panel if it reaches too far down the
     * screen.
     */
    public final void renderLetters(FlexboxLayout flexBoxLayout)
    {
        flexBoxLayout.removeAllViews();
        int margin = LayoutUtils.dpToPx(activity, 3);
        int width = LayoutUtils.dpToPx(activity, 21);
        int height = LayoutUtils.dpToPx(activity, 21);
        if (isGameOver())
        {
            // When the game is over, every letter is shown. displayed then refers to the same list
            // object as letters, not to a copy.
            state.answered = state.answer;
            state.displayed = state.letters;
        }

        Drawable drawable = activity.getResources().getDrawable(R.drawable.rounded_corners_wordgame);
        Drawable drawableEmoji = activity.getResources().getDrawable(R.drawable.rounded_corners_wordgame_emoji);

        for (int i = 0; i < state.letters.size(); i++)
        {
            String character = state.letters.get(i);
            String maskedLetter = state.displayed.get(i);
            TextView textView = new TextView(activity);

            ViewGroup.MarginLayoutParams layoutParams = new FlexboxLayout.LayoutParams(width, height);
            textView.setLayoutParams(layoutParams);
            // A tile whose grapheme contains an emoji anywhere gets the emoji background; every
            // other tile gets the normal rounded background.
            Matcher matcher = StringUtils.emojiPattern.matcher(character);
            if (matcher.find())
            {
                textView.setBackground(drawableEmoji);
            }
            else
            {
                textView.setBackground(drawable);
            }
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            // The tile's index is stored as a string tag, for example "3" for the fourth tile.
            textView.setTag(String.valueOf(i));
            textView.setTextColor(activity.getResources().getColor(R.color.black));
            textView.setShadowLayer(1, 0, 0, activity.getResources().getColor(R.color.jumbo));
            if (character.equals(" "))
            {
                // A space is INVISIBLE rather than GONE, so it still takes up a 21dp slot and
                // marks the gap between words.
                textView.setVisibility(View.INVISIBLE);
            }
            else if (!maskedLetter.equals(String.valueOf('*')))
            {
                textView.setText(maskedLetter.toUpperCase());
            }
            else
            {
                textView.setText(" ");
            }

            // Only visible tiles get the 3dp margin on every side, so the invisible space tiles
            // sit tighter than the letters around them.
            if (textView.getVisibility() == View.VISIBLE)
            {
                layoutParams.setMargins(margin, margin, margin, margin);
            }

            // A final copy of the loop index for the click listener. Each tile's listener keeps
            // its own position.
            final int index = i;
            textView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        int position = index;
                        boolean alreadyBought = false;
                        // A tile counts as bought when any Buyer entry carries its index, whoever
                        // bought it.
                        if (state.buyers != null && state.buyers.size() > 0)
                        {
                            for (Buyer buyer: state.buyers)
                            {
                                if (buyer.index == position)
                                {
                                    alreadyBought = true;
                                    break;
                                }
                            }
                        }

                        if (!alreadyBought)
                        {
                            // For a tile nobody bought, the host is asked to open it for free
                            // while the game runs. A viewer goes through showBuyers with false,
                            // which leads straight to confirmBuyLetter or to the game-over
                            // snackbar.
                            if (isHost)
                            {
                                if (!isGameOver())
                                {
                                    confirmOpenLetter(WordGameBroadcast.this, index);
                                }
                                else
                                {
                                    activity.showSnackBar(StringUtils.getString(R.string.broadcast_wordgame_over));
                                }
                            }
                            else
                            {
                                showBuyers(WordGameBroadcast.this, index, alreadyBought);
                            }
                        }
                        else
                        {
                            showBuyers(WordGameBroadcast.this, index, alreadyBought);
                        }
                    }
                    catch (Exception e)
                    {
                        CrashReporter.report(e, true);
                    }
                }
            });
            flexBoxLayout.addView(textView);
        }

        // Runs after the next layout pass, once the panel's position and measured height are
        // known. With a 2000px-tall screen the limit is round(2000 × 0.63) = 1260. A panel at y =
        // 900 with height 400 ends at 1300, so it is moved to 105dp from the top and widened to
        // 95% of the screen width. Errors here are ignored on purpose so that drawing the tiles is
        // never interrupted.
        rootLayout.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    LinearLayout layout = rootLayout.findViewById(R.id.broadcast_wordgame_view_layout);
                    int[] loc = new int[2];
                    layout.getLocationOnScreen(loc);
                    int height = Math.round(LayoutUtils.getScreenSize(activity).y * 0.63f);
                    if (loc[1] + layout.getMeasuredHeight() > height)
                    {
                        rootLayout.setTop(LayoutUtils.dpToPx(activity, 105));
                        rootLayout.getLayoutParams().width = Math.round(LayoutUtils.getScreenSize(activity).x * 0.95f);
                        rootLayout.setLayoutParams(rootLayout.getLayoutParams());
                    }
                }
                catch (Exception e)
                {
                    // ignore
                }
            }
        });
    }

    /**
     * The first call while rootLayout is null builds the panel and wires all its controls. Every
     * later call, for example after a state update, only rebinds the question, diamond amount,
     * timer, tiles and answer link from the current state. closeGame sets rootLayout back to null,
     * so the next call after a close builds everything again.
     */
    public final void showGameView()
    {
        try
        {
            if (rootLayout == null)
            {
                RelativeLayout gameLayout = activity.findViewById(R.id.broadcast_items_layout);
                rootLayout = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.broadcast_wordgame_view, null);
                // add the game view as first item of layout
                gameLayout.addView(rootLayout, 0);
                // gameActive marks the panel as open. stopHostResources reads it to decide whether
                // to close the game.
                gameActive = true;
                layoutPanels();
                rootLayout.findViewById(R.id.broadcast_wordgame_view_layout).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // consume clicks so they don't reach the views below
                    }
                });
                // paused is set true whenever a game panel is created. sendEnableState sends this
                // field as wg_enabled, and viewers close their panel when they receive false, so
                // true here means the game is running.
                paused = true;
                processing = false;
                // Replies queued for a previous game are dropped so they are not processed against
                // the new state.
                replyQueue.clear();
                ImageView soundOnOff = rootLayout.findViewById(R.id.broadcast_wordgame_soundonoff);
                soundOnOff.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        updateSoundIcon(soundOnOff, true);
                    }
                });
                // Applies the default sound setting without toggling it. The click listener above
                // passes true to flip it.
                updateSoundIcon(soundOnOff, false);

                if (isHost)
                {
                    ImageView closeView = rootLayout.findViewById(R.id.broadcast_stop_wordgame);
                    closeView.setVisibility(View.VISIBLE);
                    closeView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            closeGame(true);
                        }
                    });
                    rootLayout.findViewById(R.id.broadcast_wordgame_answerlink).setVisibility(View.GONE);

                    ImageView auto = rootLayout.findViewById(R.id.broadcast_wordgame_auto);
                    ImageView openLetter = rootLayout.findViewById(R.id.broadcast_wordgame_openletter);
                    ImageView edit = rootLayout.findViewById(R.id.broadcast_wordgame_edit);
                    auto.setVisibility(View.VISIBLE);
                    edit.setVisibility(View.VISIBLE);
                    openLetter.setVisibility(View.VISIBLE);
                    // The caption views under the four host buttons are shown together with the
                    // buttons.
                    for (int word : new int[]{R.id.broadcast_wordgame_stop_word, R.id.broadcast_wordgame_auto_word, R.id.broadcast_wordgame_openletter_word, R.id.broadcast_wordgame_edit_word})
                    {
                        rootLayout.findViewById(word).setVisibility(View.VISIBLE);
                    }

                    openLetter.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (!isGameOver())
                            {
                                // The reveal's result decides the flag passed to sendUpdate.
                                // Either way the new state is then sent to viewers.
                                boolean messageSent = revealRandomLetter(false);
                                sendUpdate(!messageSent);
                            }
                            else
                            {
                                activity.showSnackBar(StringUtils.getString(R.string.broadcast_wordgame_over));
                            }
                        }
                    });
                    auto.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (!isGameOver())
                            {
                                // Auto mode drives the countdown. Turning it off cancels the timer
                                // and turning it on starts it, before the flag is flipped and sent
                                // to viewers.
                                if (state.auto)
                                {
                                    cancelTimer();
                                }
                                else
                                {
                                    startTimer();
                                }
                                state.auto = !state.auto;
                                updateAutoIcon();
                                sendUpdate(false);
                            }
                            else
                            {
                                activity.showSnackBar(StringUtils.getString(R.string.broadcast_wordgame_over));
                            }
                        }
                    });
                    edit.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            showDefinitionDialog();
                        }
                    });

                    // Mirrors the running flag into the host's currentUser and announces it.
                    // sendEnableState may close the game again when the broadcast is private-only.
                    gameHost.currentUser.flagD = paused;
                    sendEnableState();

                    // The new game is announced only when stopIfPrivateOnly did not close it. In
                    // the private-only case the host sees a toast instead.
                    if (isHost && !stopIfPrivateOnly())
                    {
                        // server message
                        gameHost.apiClient.sendCommand(buildActionXml());
                    }

                    // refreshWinners waits for the first layout pass of the new panel.
                    rootLayout.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            refreshWinners(false);
                        }
                    });
                }
            }
            // These lookups run on every call, so a state update with new text is reflected even
            // when the panel already exists.
            diamondText = rootLayout.findViewById(R.id.broadcast_wordgame_diamond);
            timerText = rootLayout.findViewById(R.id.broadcast_wordgame_time);
            titleText = rootLayout.findViewById(R.id.broadcast_wordgame_question);
            icon = rootLayout.findViewById(R.id.broadcast_wordgame_questionicon);
            lettersLayout = rootLayout.findViewById(R.id.broadcast_wordgame_answered);
            diamondText.setText(String.valueOf(state.diamonds));
            timerText.setText(formatTime(state.time));
            updateAutoIcon();
            titleText.setText(state.question);
            icon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    AppUtils.showTooltip(view, state.question, Tooltip.Gravity.TOP, 4000);
                }
            });
            View answerLink = rootLayout.findViewById(R.id.broadcast_wordgame_answerlink);
            // Only a viewer of a running game gets the answer link. For the host it was hidden
            // when the panel was built, and after game over no new listener is set.
            if (!isHost && !isGameOver())
            {
                rootLayout.findViewById(R.id.broadcast_wordgame_answerlink).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        try
                        {
                            // A full-screen dialog style whose window is resized for the keyboard,
                            // so the input field stays visible while typing.
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.PopupDialogFullOnKeyboard);
                            View dialogView = activity.getLayoutInflater().inflate(R.layout.broadcast_wordgame_answer, null);
                            ImageView sendButton = (ImageView) dialogView.findViewById(R.id.broadcast_wordgame_sendanswer);
                            AppCompatEditText answerText = (AppCompatEditText) dialogView.findViewById(R.id.broadcast_wordgame_answer_edittext);
                            TextView errorText = (TextView) dialogView.findViewById(R.id.broadcast_wordgame_answer_error);
                            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            // restore the last typed answer
                            if (!StringUtils.isBlank(pendingData))
                            {
                                answerText.setText(pendingData);
                            }
                            // Both the watcher and the send button share errorText, so validation
                            // messages appear in the same place while typing and when sending.
                            answerText.addTextChangedListener(new WordGuessWatcher(WordGameBroadcast.this, errorText, answerText));
                            sendButton.setOnClickListener(new WordGameAnswerClickListener(WordGameBroadcast.this, errorText, answerText));
                            builder.setView(dialogView);
                            confirmDialog = builder.create();
                            WindowManager.LayoutParams attributes = confirmDialog.getWindow().getAttributes();
                            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
                            attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
                            attributes.gravity = Gravity.CENTER;
                            confirmDialog.getWindow().setAttributes(attributes);
                            // AlertDialog windows can carry these focus flags, which keep the soft
                            // keyboard from attaching to the edit text. Clearing them lets the
                            // answer field take keyboard input.
                            confirmDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                            confirmDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                            // KeyboardDismissListener receives the input manager and the field,
                            // and KeyboardShowListener receives the game. They run when the dialog
                            // closes and when it opens.
                            confirmDialog.setOnDismissListener(new KeyboardDismissListener(WordGameBroadcast.this, answerText, inputManager));
                            confirmDialog.setOnShowListener(new KeyboardShowListener(WordGameBroadcast.this));
                            answerText.requestFocus();
                            confirmDialog.show();
                        }
                        catch (Exception e)
                        {
                            CrashReporter.report(e, true);
                        }
                    }
                });
                answerLink.setVisibility(View.VISIBLE);
            }
            renderLetters(lettersLayout);
            // The timer is always cancelled first and restarted only when auto is on. A state
            // update that turned auto off therefore leaves the countdown stopped, and a repeated
            // call does not keep an old timer running.
            cancelTimer();
            if (state.auto)
            {
                startTimer();
            }
        }
        catch (Exception e)
        {
            CrashReporter.report(e, true);
        }
    }

    /**
     * The play/stop icon changes only for the host, because viewers never see that button. The
     * timer text color changes for everyone: yellow while auto runs and pink while it is stopped.
     */
    public final void updateAutoIcon()
    {
        ImageView view = rootLayout.findViewById(R.id.broadcast_wordgame_auto);
        timerText = rootLayout.findViewById(R.id.broadcast_wordgame_time);
        if (state.auto)
        {
            if (isHost)
            {
                view.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_media_stop));
            }
            timerText.setTextColor(activity.getResources().getColor(R.color.yellow));
        }
        else
        {
            if (isHost)
            {
                view.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_media_play));
            }
            timerText.setTextColor(activity.getResources().getColor(R.color.material_pink_300));
        }
    }

    /**
     * The hidden positions split the diamond amount into a per-letter price. The division is
     * integer division, so 50 diamonds over 4 hidden letters gives 12. Twelve diamonds over 4
     * gives 3, which is raised to the minimum of 5. With nothing hidden the result is -1, which
     * confirmBuyLetter and showBuyers treat as not buyable.
     */
    public final int calculateBuyPrice()
    {
        int remainingCount = StringUtils.countMatches(state.displayed, String.valueOf('*'));
        int unitPrice = -1;
        if (remainingCount > 0)
        {
            unitPrice = Math.round(state.diamonds / remainingCount);
            if (unitPrice < 5)
            {
                unitPrice = 5; // min price
            }
        }
        return unitPrice;
    }

    /**
     * Turns the stored archive into a question-to-answer map that keeps the stored order, so the
     * newest question comes first. It returns null when nothing is stored. It also returns null
     * when an entry has no '^', because questionDef[1] then throws and the error is reported.
     */
    public final Map<String, String> loadArchive()
    {
        try
        {
            SharedPreferences prefs = MainActivity.appManager.preferences.prefs;
            String archive = null;
            if (prefs != null)
            {
                archive = prefs.getString("BROADCAST_WORDGAME_QUESTIONS", null);
            }

            if (!StringUtils.isBlank(archive))
            {
                Map<String, String> questionMap = new LinkedHashMap<>();
                String[] questions = archive.split("\\|");
                for (int i = 0; i < questions.length; i++)
                {
                    String[] questionDef = questions[i].split("\\^");
                    // A question stored twice keeps the first position but takes the later answer.
                    // saveQuestions normally prevents duplicates through removeQuestion.
                    questionMap.put(questionDef[0], questionDef[1]);
                }
                return questionMap;
            }
        }
        catch (Exception e)
        {
            CrashReporter.report(e, true);
        }
        return null;
    }

    public boolean isDialogShowing()
    {
        // confirmDialog is the answer dialog created in showGameView, so this is false before a
        // viewer ever opened it.
        return confirmDialog != null && confirmDialog.isShowing();
    }

    public boolean isPaused()
    {
        // Despite the name, true means the game is running, as set in showGameView and read by
        // sendEnableState.
        return paused;
    }

    public final boolean isPrivateOnly()
    {
        // True only when currentUser has a state object whose on flag is set while
        // currentUser.active is false. Games are refused or stopped in that case.
        return gameHost.currentUser.state != null && gameHost.currentUser.state.on && !gameHost.currentUser.active;
    }

    /**
     * Lets host actions stop early. The game is closed with a server message, the host sees a
     * toast and the caller receives true so it can skip its own broadcast.
     */
    public final boolean stopIfPrivateOnly()
    {
        if (isHost && isPrivateOnly())
        {
            closeGame(true);
            activity.showToast(StringUtils.getString(R.string.broadcast_wordgame_error_privateonly));
            return true;
        }
        return false;
    }

    public final void updateSoundIcon(ImageView imageView, boolean changeSetting)
    {
        try
        {
            if (changeSetting)
            {
                // Both branches of the conditional reduce to the negation of soundEnabled, so a
                // tap always toggles the setting. audioMuted then records that the user chose, so
                // later automatic calls keep that choice.
                soundEnabled = isHost && !soundEnabled ? true : !soundEnabled ? true : false;
                audioMuted = true;
            }
            else if (!audioMuted)
            {
                // Without a user choice the default applies. Viewers have sound on. The host has
                // sound on only with a wired headset, for example off when streaming through the
                // phone speaker.
                soundEnabled = !isHost || audioManager.isWiredHeadsetOn() ? true : false;
            }
            if (!soundEnabled)
            {
                imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_sound_off));
                stopAllSounds();
            }
            else
            {
                imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_sound_on));
            }
        }
        catch (Exception e)
        {
            CrashReporter.report(e, true);
        }
    }

    /**
     * Starts a viewer's purchase of one hidden letter. Already open letters and a -1 price end
     * silently. Otherwise CoinRequiredDialog asks for confirmation of the price, and only
     * onConfirm sends the buy message with game id, index and price. Everyone, including this
     * client, then handles it as a buy action in onMessage through onLetterBought.
     */
    public final void confirmBuyLetter(final int index)
    {
        try
        {
            if (!state.displayed.get(index).equals(String.valueOf('*')))
            {
                return;
            }
            final int price = calculateBuyPrice();
            if (price < 0)
            {
                return;
            }
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RoundedDialog);
                builder.setTitle(StringUtils.getString(R.string.general_confirmation));
                builder.setMessage(StringUtils.getString(R.string.broadcast_wordgame_confirm_buy_letter, String.valueOf(price)));

                CoinRequiredDialog.instance.showCoinRequiredPopup(price, StringUtils.getString(R.string.general_confirmation),
                        StringUtils.getString(R.string.broadcast_wordgame_confirm_buy_letter, String.valueOf(price)),
                        StringUtils.getString(R.string.general_okay), "wordgame", new CoinRequiredDialog.CoinRequiredCallback()
                            {
                                @Override
                                public void onConfirm()
                                {
                                    // server message
                                    gameHost.apiClient.sendCommand(
                                            new StringBuffer().append("<wg_action>buy</wg_action>").
                                                    append("<wg_notify>all</wg_notify>").
                                                    append(new StringBuilder().append("<wg_id>").append(state.id).append("</wg_id>").toString()).
                                                    append("<wg_index>").append(index).append("</wg_index>").
                                                    append("<wg_price>").append(price).append("</wg_price>").
                                                    toString());
                                }

                                @Override
                                public void onCancel()
                                {
                                    // ignore
                                }
                            });
            }
        }
        catch (Exception e)
        {
            CrashReporter.report(e, true);
        }
    }

    /**
     * Tears the panel down only if it is still attached. It stops the timer, clears the per-game
     * fields and sounds, and removes tagged animations. The host tells viewers to close only when
     * serverMessageRequired is true; paused was just set false, so wg_enabled is sent as false.
     * restoreMicrophone runs even when no panel was open.
     */
    public void closeGame(boolean serverMessageRequired)
    {
        try
        {
            if (rootLayout != null && rootLayout.getParent() != null)
            {
                cancelTimer();
                ((RelativeLayout) rootLayout.getParent()).removeView(rootLayout);
                rootLayout = null;
                gameActive = false;
                pendingData = null;
                retryCount = 0;
                paused = false;
                replyQueue.clear();
                stopAllSounds();

                if (isHost && serverMessageRequired)
                {
                    gameHost.currentUser.flagD = paused;
                    sendEnableState();
                }
                removeAnimatedViews();
            }
            restoreMicrophone();
        }
        catch (Exception e)
        {
            CrashReporter.report(e, true);
        }
    }

    public WordGameBroadcast(LiveVideoBroadcastActivity mContext, BroadcastScreen holder)
    {
        super(mContext, holder);
    }

    /**
     * Handles incoming game messages by their wg_action value. Host-driven actions (enabledisable,
     * update, new, charge) are applied only on viewers, because the host already holds that state.
     * reply, bravo and buy are handled on every client, depending on whether the game is over.
     * Number parsing failures throw and are reported. restoreMicrophone runs after every
     * successfully handled message.
     */
    public void onMessage(ChatItem item, String xml)
    {
        try
        {
            String action = LayoutUtils.extractBetweenMarkers(xml, "<wg_action>");
            if ("enabledisable".equals(action))
            {
                if (!isHost)
                {
                    // Any wg_enabled value other than "true" counts as disabled and closes the
                    // viewer's panel without replying to the server.
                    paused = "true".equals(LayoutUtils.extractBetweenMarkers(xml, "<wg_enabled>"));
                    gameHost.currentUser.flagD = paused;
                    if (!paused)
                    {
                        closeGame(false);
                    }
                }
            }
            else if ("update".equals(action) || "new".equals(action))
            {
                if (!isHost)
                {
                    boolean newGame = "new".equals(action);
                    if (newGame)
                    {
                        // A new game first tears down the previous panel, so showGameView below
                        // builds a fresh one instead of rebinding the old one.
                        closeGame(false);
                    }
                    // The answered string from before the update is kept so syncAnswers can
                    // compare it with the new one after the state is replaced.
                    String previousState = state != null ? state.answered : null;
                    loadState(xml, newGame);
                    showGameView();
                    syncAnswers(previousState, state.answered);
                    if (newGame)
                    {
                        loadTryCount();
                        // A viewer who already used 4 or more tries in this game, counted from the
                        // stored gameId_tryCount entry, is marked closed.
                        closed = retryCount >= 4;
                        refreshReplies();
                        rootLayout.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                refreshWinners(false);
                            }
                        });
                        refreshAnswerState();
                        if (!isGameOver())
                        {
                            playSound("start", 9991, false);
                            gameHost.commandHandler.playHolidayAnimation();
                        }
                    }
                    else
                    {
                        refreshAnswerState();
                    }
                    refreshBoughtLetters();
                }
            }
            else if ("reply".equals(action))
            {
                if (!isGameOver())
                {
                    Reply reply = parseReply(item, xml, false);
                    // A reply without an id is accepted, and one with an id only when it matches
                    // the current game, so late replies from an earlier game are dropped.
                    if (reply.id == null || reply.id.equals(state.id))
                    {
                        // The check and set of processing happen under this object's monitor. Only
                        // one reply is handled at a time; the rest wait in replyQueue. The reply
                        // counter updates in both cases.
                        synchronized (WordGameBroadcast.this)
                        {
                            if (!processing)
                            {
                                processing = true;
                                addReply(reply);
                            }
                            else
                            {
                                replyQueue.push(reply);
                            }
                            updateReplyCounter();
                        }
                    }
                }
            }
            else if ("charge".equals(action))
            {
                if (!isHost)
                {
                    int diamond = Integer.parseInt(LayoutUtils.extractBetweenMarkers(xml, "<wg_diamond>"));
                    Long winnerId = Long.parseLong(LayoutUtils.extractBetweenMarkers(xml, "<wg_winprofileid>"));
                    // The deduction happens only when count covers the amount, so the counter
                    // never goes below zero here.
                    if (gameHost.currentUser.count != null && gameHost.currentUser.count >= diamond)
                    {
                        gameHost.currentUser.count -= diamond;
                        gameHost.updateCounters();
                    }
                    // Only the winning user's client adds the diamonds through adjustDiamonds.
                    if (AppState.instance.cache.userId.equals(winnerId))
                    {
                        adjustDiamonds(diamond, true);
                    }
                }
            }
            else if ("bravo".equals(action))
            {
                if (isGameOver())
                {
                    showAvatarBubble(item);
                }
            }
            else if ("buy".equals(action))
            {
                if (!isGameOver())
                {
                    onLetterBought(item, xml);
                }
            }
            restoreMicrophone();
        }
        catch (Exception e)
        {
            CrashReporter.report(e, true);
        }
    }

    /**
     * Drops the first entry whose question equals question, together with its trailing '|'. With
     * "a^1|b^2|c^3" and "b" the result is "a^1|c^3". With "a^1|b^2" and "b" it is "a^1|", and
     * String.split in loadArchive ignores that trailing separator. Returns the archive unchanged
     * when the question is absent.
     */
    public String removeQuestion(String archive, String question)
    {
        try
        {
            // Prefixing '|' lets the first entry match like every other one. It also keeps indexes
            // aligned, because the match starts at the added '|'. For "a^1|b^2|c^3" the search
            // "|b^" finds 4 in the prefixed text, and index 4 in the original is the 'b'.
            // Requiring '^' after the question keeps "b" from matching an entry "bb^...".
            int start = ("|" + archive).indexOf("|" + question + "^");
            if (start != -1)
            {
                int to = archive.indexOf("|", start);
                if (to != -1)
                {
                    archive = archive.substring(0, start) + archive.substring(to + 1);
                }
                else
                {
                    archive = archive.substring(0, start);
                }
            }
        }
        catch (Exception e)
        {
            CrashReporter.report(e, true);
        }
        return archive;
    }

    /**
     * Restores the number of guesses the user already sent in this game from the gameId_tryCount
     * entry. For stored "42_3" and game id 42, retryCount becomes 3. A different id, a missing
     * entry or one without '_' leaves retryCount unchanged.
     */
    public final void loadTryCount()
    {
        if (state != null && state.id != null)
        {
            // Load try count locally
            SharedPreferences prefs = MainActivity.appManager.preferences.prefs;
            String data = null;
            if (prefs != null)
            {
                data = prefs.getString("BROADCAST_WORDGAME_TRYCOUNT", null);
            }
            if (!StringUtils.isBlank(data) && data.contains("_"))
            {
                String gameId = String.valueOf(state.id);
                String[] values = data.split("_");
                String gId = values[0], tries = values[1];
                if (gameId.equals(gId))
                {
                    retryCount = Integer.parseInt(tries);
                }
            }
        }
    }

    /**
     * Only the host announces enable changes. A disable (paused false) is sent directly. An enable
     * first runs stopIfPrivateOnly. If that closes the game, closeGame(true) sets paused to false
     * and calls this method again, which sends false, and the original true is never sent.
     */
    public void sendEnableState()
    {
        if (isHost)
        {
            if (!paused || !stopIfPrivateOnly())
            {
                // server message
                gameHost.apiClient.sendCommand(new StringBuffer()
                        .append("<wg_action>enabledisable</wg_action>")
                        .append(new StringBuilder().append("<wg_enabled>").append(paused).append("</wg_enabled>").toString())
                        .toString());
            }
        }
    }

    public final void sendUpdate(boolean forceRetry)
    {
        // The full state from buildStateXml is sent as an update unless the broadcast is
        // private-only, in which case stopIfPrivateOnly closes the game instead.
        if (isHost && !stopIfPrivateOnly())
        {
            // server message
            gameHost.apiClient.sendCommand(new StringBuffer().append("<wg_action>update</wg_action>").append(buildStateXml(false)).toString());
        }
    }

    @Override
    public void sendReply(Reply reply)
    {
        // Pays the winner of the reply. The charge message carries the amount and the winner's
        // user id, and the same amount is deducted locally. When count is null or too small, only
        // a toast appears and no charge is sent.
        if (gameHost.currentUser.count != null && gameHost.currentUser.count >= state.diamonds)
        {
            // server message
            gameHost.apiClient.sendCommand(new StringBuffer()
                    .append("<wg_action>charge</wg_action>")
                    .append(new StringBuilder().append("<wg_diamond>").append(state.diamonds).append("</wg_diamond>").toString())
                    .append("<wg_winprofileid>" + reply.item.userId + "</wg_winprofileid>")
                    .toString());
            gameHost.currentUser.count -= state.diamonds;
            gameHost.updateCounters();
        }
        else
        {
            activity.showToast(StringUtils.getString(R.string.broadcast_wordgame_error_enoughdiamond, String.valueOf(state.diamonds)));
        }
    }

    /**
     * Builds the host's form for defining a game. Typing the answer fills in suggested values, and
     * Start validates the fields, builds a fresh GameState and opens the panel. The archive link
     * lets the host reuse earlier questions. The dialog is kept in the dialog field so Start can
     * close it.
     */
    public final void showDefinitionDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RoundedDialogNoTitle);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.broadcast_wordgame_definition, null);
        Button start = dialogView.findViewById(R.id.broadcast_wordgame_definition_startgame);
        final AppCompatEditText question = dialogView.findViewById(R.id.broadcast_wordgame_definition_question);
        final AppCompatEditText answer = dialogView.findViewById(R.id.broadcast_wordgame_definition_answer);
        final AppCompatEditText diamond = dialogView.findViewById(R.id.broadcast_wordgame_definition_diamond);
        final AppCompatEditText time = dialogView.findViewById(R.id.broadcast_wordgame_definition_time);
        final TextView error = dialogView.findViewById(R.id.broadcast_wordgame_definition_error);
        final TextView transfer = dialogView.findViewById(R.id.broadcast_wordgame_definition_transfer_info);
        TextView archive = dialogView.findViewById(R.id.broadcast_wordgame_definition_archive);
        final TextView openLetterCount = dialogView.findViewById(R.id.broadcast_wordgame_definition_open_letter_count);

        answer.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                if (charSequence != null)
                {
                    try
                    {
                        int len = charSequence.length();
                        // Suggested values scale with answer length: 5 diamonds and 15 seconds per
                        // character, with minimums of 10 and 20. A five-letter answer gives 25
                        // diamonds, 75 seconds and round(2.5) = 3 open letters. A one-letter
                        // answer gives 10, 20 and 1.
                        int dia = len * 5;
                        if (dia < 10)
                        {
                            dia = 10;
                        }
                        int secs = len * 15;
                        if (secs < 20)
                        {
                            secs = 20;
                        }

                        diamond.setText(String.valueOf(dia));
                        time.setText(String.valueOf(secs));
                        transfer.setText(StringUtils.getString(R.string.broadcast_wordgame_diamond_transfer_def, String.valueOf(dia)));

                        try
                        {
                            double remainder = charSequence.length() * 0.5;
                            int val = (int) Math.round(remainder);
                            openLetterCount.setText(String.valueOf(val));
                        }
                        catch (Exception e)
                        {
                            CrashReporter.report(e, true);
                        }
                    }
                    catch (Exception e)
                    {
                        CrashReporter.report(e, true);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
            }
        });

        start.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    // Checks run in order and only the first failure is shown: private-only
                    // broadcast, empty question, empty answer, diamonds non-numeric or below 10,
                    // time non-numeric or below 20, and finally the host's count lower than the
                    // diamonds offered.
                    String err = null;
                    if (isPrivateOnly())
                    {
                        err = StringUtils.getString(R.string.broadcast_wordgame_error_privateonly);
                    }
                    else if (question.getText() == null || question.getText().length() < 1)
                    {
                        err = StringUtils.getString(R.string.broadcast_wordgame_error_minquestion, String.valueOf(1));
                    }
                    else if (answer.getText() == null || answer.getText().length() < 1)
                    {
                        err = StringUtils.getString(R.string.broadcast_wordgame_error_minanswer, String.valueOf(1));
                    }
                    else if (diamond.getText() == null || !StringUtils.isNumeric(diamond.getText().toString()) || Integer.parseInt(diamond.getText().toString()) < 10)
                    {
                        err = StringUtils.getString(R.string.broadcast_wordgame_error_mindiamond, String.valueOf(10));
                    }
                    else if (time.getText() == null || !StringUtils.isNumeric(time.getText().toString()) || Integer.parseInt(time.getText().toString()) < 20)
                    {
                        err = StringUtils.getString(R.string.broadcast_wordgame_error_mintime, String.valueOf(20));
                    }
                    else if (!(gameHost.currentUser.count != null && gameHost.currentUser.count >= Integer.parseInt(diamond.getText().toString())))
                    {
                        err = StringUtils.getString(R.string.broadcast_wordgame_error_enoughdiamond, diamond.getText().toString());
                    }
                    if (err != null)
                    {
                        error.setText(err);
                        error.setVisibility(View.VISIBLE);
                        return;
                    }

                    // Set open letter count
                    if (openLetterCount.getText() != null && StringUtils.isNumeric(openLetterCount.getText().toString()))
                    {

                    }
                    else
                    {
                        double remainder = answer.length() * 0.5;
                        int val = (int) Math.round(remainder);
                        openLetterCount.setText(String.valueOf(val));
                    }

                    try
                    {
                        // The clamp only rewrites the field. state.threshold below parses
                        // the field again, so a value outside 0..answer length is stored clamped.
                        // A non-numeric entry was already replaced above with half the answer
                        // length.
                        int toReveal = Integer.parseInt(openLetterCount.getText().toString());
                        if (toReveal < 0)
                        {
                            openLetterCount.setText("0");
                        }
                        if (toReveal > answer.length())
                        {
                            openLetterCount.setText(String.valueOf(answer.length()));
                        }

                        // Close other open panels
                        stopHostResources(WordGameBroadcast.this);
                        // Close previous game
                        closeGame(false);

                        // Create state
                        state = new GameState();
                        state.question = question.getText().toString().trim();
                        // Stars in the answer become '@' because '*' marks a hidden letter in
                        // displayed, and a real star would look permanently hidden.
                        state.answer = answer.getText().toString().trim().replace('*', '@');
                        // letters is split by grapheme so emoji and combined characters take a
                        // single tile each.
                        state.letters = splitGraphemes(state.answer);
                        // every character except spaces is hidden
                        String masked = state.answer;
                        // Masks per UTF-16 char, keeping only spaces. For example, "NEW YORK"
                        // becomes "*** ****".
                        if (masked != null)
                        {
                            StringBuffer buffer = new StringBuffer();
                            for (int i = 0; i < masked.length(); i++)
                            {
                                char ch = masked.charAt(i);
                                if (ch != ' ')
                                {
                                    ch = '*';
                                }
                                buffer.append(ch);
                            }
                            masked = buffer.toString();
                        }
                        state.answered = masked;
                        state.displayed = getMaskedLetters();
                        // Auto is on from the start, so showGameView starts the countdown right
                        // away.
                        state.auto = true;
                        state.diamonds = Integer.parseInt(diamond.getText().toString());
                        state.time = Integer.parseInt(time.getText().toString());
                        state.threshold = Integer.parseInt(openLetterCount.getText().toString());
                        dialog.dismiss();
                        // Display panels
                        showGameView();
                        // Saved after the state is filled, because saveQuestions reads
                        // state.question and state.answer.
                        saveQuestions(WordGameBroadcast.this);

                        playSound("start", 9991, false);
                        gameHost.commandHandler.playHolidayAnimation();
                    }
                    catch (Exception e)
                    {
                        CrashReporter.report(e, true);
                    }
                }
                catch (Exception e)
                {
                    CrashReporter.report(e, true);
                }
            }
        });

        // DialogCloseListener finds the dialog through the tag that dialogView receives below.
        dialogView.findViewById(R.id.broadcast_wordgame_definition_cancel).setOnClickListener(new DialogCloseListener(gameHost, dialogView));

        // Show the archive link only when questions were saved before
        SharedPreferences prefs = MainActivity.appManager.preferences.prefs;
        String archiveString = null;
        if (prefs != null)
        {
            archiveString = prefs.getString("BROADCAST_WORDGAME_QUESTIONS", null);
        }
        // The archive link stays hidden unless a non-blank archive is stored.
        if (!StringUtils.isBlank(archiveString))
        {
            archive.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        AlertDialog.Builder archiveBuilder = new AlertDialog.Builder(activity, R.style.RoundedDialog);
                        LayoutInflater layoutInflater = activity.getLayoutInflater();
                        WordGameArchiveAdapter adapter = null;
                        View archiveView = layoutInflater.inflate(R.layout.broadcast_wordgame_archive, null);
                        archiveView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                        // The archive dialog is limited to 70% of the screen height through
                        // DialogHeightListener when it is shown.
                        int maxHeight = Math.round(LayoutUtils.getScreenSize(activity).y * 0.7f);
                        Map<String, String> questions = loadArchive();
                        if (questions != null && questions.size() > 0)
                        {
                            questions.keySet().toArray();
                            // The adapter gets the question and answer fields of the definition
                            // form together with the archive map.
                            adapter = new WordGameArchiveAdapter(activity, WordGameBroadcast.this, question, answer, questions);
                            ((ListView) archiveView.findViewById(R.id.broadcast_wordgame_archive_list)).setAdapter(adapter);
                        }
                        archiveBuilder.setNegativeButton(StringUtils.getString(R.string.general_cancel) + "   ", new DialogDismissClickListener(WordGameBroadcast.this));
                        archiveBuilder.setView(archiveView);
                        Dialog archiveDialog = archiveBuilder.create();
                        archiveDialog.setOnShowListener(new DialogHeightListener(WordGameBroadcast.this, archiveView, maxHeight));
                        archiveDialog.show();
                        if (adapter != null)
                        {
                            // The adapter's dialog is set after show, so the adapter can reach the
                            // archive dialog once it is open.
                            adapter.dialog = archiveDialog;
                        }
                    }
                    catch (Exception e)
                    {
                        CrashReporter.report(e, true);
                    }
                }
            });
            archive.setVisibility(View.VISIBLE);
        }

        builder.setView(dialogView);
        dialog = builder.create();
        // Cancel closes the dialog kept in the view's tag (DialogCloseListener).
        dialogView.setTag(dialog);
        dialog.show();
    }

    /**
     * Upper-cases the text and wraps it in a font tag with the given color. A true bold flag adds
     * nothing further, while false adds an italic tag. For example, ("abc", "#ff0000", false)
     * gives <font color="#ff0000"><i>ABC</i></font>.
     */
    public final String wrapInFont(String text, String color, boolean bold)
    {
        String val = text.toUpperCase();
        return bold ? "<font color=\"" + color + "\">" + val + "</font>" : "<font color=\"" + color + "\"><i>" + val + "</i></font>";
    }
}
