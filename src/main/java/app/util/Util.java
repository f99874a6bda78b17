/*
 * Static helpers that bundle small repeated sequences: building strings with a preset
 * StringBuilder capacity, concatenating, appending to a caller's builder, logging through several
 * loggers, making OpenGL ES texture calls, writing to maps and preferences, and reading from a
 * Parcel. No method keeps state between calls. Helpers that take a StringBuilder change that
 * builder, so its earlier content stays in it and appears in any string they return.
 */
package app.util;

import android.content.SharedPreferences;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Parcel;

import androidx.fragment.app.Fragment;
import androidx.media2.session.IMediaController;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingResult;
import com.google.android.exoplayer2.util.Log;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.play.core.internal.ag;
import com.google.android.play.core.tasks.i;
import com.ironsource.mediationsdk.adunit.a.d_2;
import com.ironsource.mediationsdk.logger.IronLog;
import com.ironsource.sdk.utils.Logger;
import com.mobile.eris.custom.TextWithLabel;

import app.support.StringUtils;
import app.model.GenderOptions;

import kotlin.KotlinNothingValueException;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlinx.coroutines.flow.FlowKt;

public class Util {

    /**
     * Maps value into another range: value 5, origin 1, scale 2 and offset 3 give (5 - 1) * 2 + 3
     * = 11; NaN or infinite inputs carry through the float math.
     */
    public static float scaleAndOffset(float value, float origin, float scale, float offset) {
        return (value - origin) * scale + offset;
    }

    /**
     * Multiplies before dividing in int arithmetic, so the quotient truncates toward zero: 7, 3,
     * 2, 1 gives 21 / 2 = 10, plus 1 = 11. The product wraps if it leaves int range, and a zero
     * denominator throws ArithmeticException.
     */
    public static int mulDivAdd(int value, int numerator, int denominator, int offset) {
        return value * numerator / denominator + offset;
    }

    /**
     * Gives label the list that GenderOptions.getOptionsCopy returns for optionsId, and returns
     * whatever setSelectionList returns.
     */
    public static TextWithLabel applySelectionList(Integer optionsId, TextWithLabel label) {
        return label.setSelectionList(GenderOptions.getOptionsCopy(optionsId));
    }

    /**
     * Counts back from the end: offset 1 returns the last element and offset size() the first; an
     * offset of 0, a negative offset or one larger than size() throws IndexOutOfBoundsException.
     */
    public static Object getFromEnd(List list, int offset) {
        return list.get(list.size() - offset);
    }

    /**
     * capacity only sizes the builder's first buffer and does not limit the result, which grows as
     * needed; a negative capacity throws NegativeArraySizeException. For example, 16, "id=" and 7
     * yield "id=7", and the other sized builders below follow the same rule.
     */
    public static String buildSizedStringInt(int capacity, String str, int y) {
        StringBuilder builder = new StringBuilder(capacity);
        builder.append(str);
        builder.append(y);
        return builder.toString();
    }

    /**
     * The int is written in decimal between the two strings, and a null string is appended as the
     * text "null".
     */
    public static String buildSizedStringIntString(int capacity, String x, int y, String str) {
        StringBuilder builder = new StringBuilder(capacity);
        builder.append(x);
        builder.append(y);
        builder.append(str);
        return builder.toString();
    }

    public static String buildSizedStringIntStringInt(int capacity, String first, int x, String second, int y) {
        StringBuilder builder = new StringBuilder(capacity);
        builder.append(first);
        builder.append(x);
        builder.append(second);
        builder.append(y);
        return builder.toString();
    }

    public static String buildSizedTwoStrings(int capacity, String first, String second) {
        StringBuilder builder = new StringBuilder(capacity);
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    public static String buildSizedThreeStrings(int capacity, String first, String second, String third) {
        StringBuilder builder = new StringBuilder(capacity);
        builder.append(first);
        builder.append(second);
        builder.append(third);
        return builder.toString();
    }

    public static String buildSizedFourStrings(int capacity, String first, String second, String third, String fourth) {
        StringBuilder builder = new StringBuilder(capacity);
        builder.append(first);
        builder.append(second);
        builder.append(third);
        builder.append(fourth);
        return builder.toString();
    }

    /**
     * Appends one segment, starting with a space, that shows the view, its adapter, its layout
     * manager and its context through their toString forms, then returns all of the builder's
     * text, including what it held before.
     */
    public static String appendExceptionLabelAndBuild(RecyclerView view, StringBuilder builder) {
        builder.append(" " + view + ", adapter:" + view.getAdapter() + ", layout:" + view.getLayoutManager() + ", context:" + view.getContext());
        return builder.toString();
    }

    /**
     * Appends the fully qualified name of the runtime class, not the declared type, followed by
     * str; a null object throws NullPointerException.
     */
    public static String appendClassNameAndBuild(Object object, StringBuilder builder, String str) {
        builder.append(object.getClass().getName());
        builder.append(str);
        return builder.toString();
    }

    /**
     * Activates texture unit unitBase + unitOffset + unitIndex, binds texture to target on it,
     * then makes restoreUnit active again; for example, GL_TEXTURE0, 0 and 2 bind on GL_TEXTURE2.
     * The returned first + second does not depend on the GL calls, which need a current GL context
     * on the calling thread.
     */
    public static int bindTextureAndSum(int unitBase, int unitOffset, int unitIndex, int target, int texture,
            int restoreUnit, int first, int second) {
        GLES20.glActiveTexture(unitBase + unitOffset + unitIndex);
        GLES20.glBindTexture(target, texture);
        GLES20.glActiveTexture(restoreUnit);
        return first + second;
    }

    /**
     * In these plain concatenations a null operand becomes the text "null" instead of throwing,
     * and objects contribute their toString result.
     */
    public static String concatInt(String str, int y) {
        return str + y;
    }

    public static String concatIntString(String str, int y, String str2) {
        return str + y + str2;
    }

    public static String concatLong(String str, long y) {
        return str + y;
    }

    public static String concatUri(String str, Uri y) {
        return str + y;
    }

    public static String concatFragment(String str, Fragment fragment, String str2) {
        return str + fragment + str2;
    }

    public static String concatObject(String str, Object object) {
        return str + object;
    }

    public static String concatTwo(String str, String str2) {
        return str + str2;
    }

    /**
     * Unlike concatThree, a null str throws NullPointerException here, because the StringBuilder
     * constructor needs a non-null string.
     */
    public static String builderConcatThree(String str, String str2, String str3) {
        return new StringBuilder(str).append(str2).append(str3).toString();
    }

    public static String concatThree(String str, String str2, String str3) {
        return str + str2 + str3;
    }

    public static String appendIntCharAndBuild(StringBuilder builder, int number, char character) {
        builder.append(number);
        builder.append(character);
        return builder.toString();
    }

    /**
     * String.valueOf turns a null str into "null", so lengthPlus(null, 2) returns 4 + 2 = 6
     * instead of throwing.
     */
    public static int lengthPlus(String str, int offset) {
        return String.valueOf(str).length() + offset;
    }

    public static String appendIntStringAndBuild(StringBuilder builder, int number, String str) {
        builder.append(number);
        builder.append(str);
        return builder.toString();
    }

    public static String appendLongStringAndBuild(StringBuilder builder, long number, String str) {
        builder.append(number);
        builder.append(str);
        return builder.toString();
    }

    public static String appendObjectStringAndBuild(StringBuilder builder, Object object, String str) {
        builder.append(object);
        builder.append(str);
        return builder.toString();
    }

    public static String appendTwoAndBuild(StringBuilder builder, String str, String str2) {
        builder.append(str);
        builder.append(str2);
        return builder.toString();
    }

    public static String appendThreeAndBuild(StringBuilder builder, String str, String str2, String str3) {
        builder.append(str);
        builder.append(str2);
        builder.append(str3);
        return builder.toString();
    }

    public static String appendFourAndBuild(StringBuilder builder, String str, String str2, String str3, String str4) {
        builder.append(str);
        builder.append(str2);
        builder.append(str3);
        builder.append(str4);
        return builder.toString();
    }

    /**
     * getLocalizedMessage can return null, in which case the builder receives the text "null".
     */
    public static String appendMessageAndBuild(Throwable throwable, StringBuilder builder) {
        builder.append(throwable.getLocalizedMessage());
        return builder.toString();
    }

    /**
     * Returns the builder itself instead of a string, so the caller can keep appending; capacity
     * works as in buildSizedStringInt.
     */
    public static StringBuilder sizedBuilderStringIntStringInt(int capacity, String str, int x, String str2, int y) {
        return new StringBuilder(capacity).append(str).append(x).append(str2).append(y);
    }

    public static StringBuilder sizedBuilderFourStrings(int capacity, String str, String str2, String str3, String str4) {
        return new StringBuilder(capacity).append(str).append(str2).append(str3).append(str4);
    }

    public static StringBuilder builderOf(String str) {
        return new StringBuilder().append(str);
    }

    /**
     * Int arithmetic that wraps on overflow: "a" hashes to 97, so offset 1 and factor 31 give (97
     * + 1) * 31 = 3038.
     */
    public static int hashCodeOffset(String str, int offset, int factor) {
        return (str.hashCode() + offset) * factor;
    }

    public static StringBuilder builderOfStringIntString(String str, int x, String str2) {
        return new StringBuilder().append(str).append(x).append(str2);
    }

    public static StringBuilder builderOfStringIntStringIntString(String str, int x, String str2, int y, String str3) {
        return new StringBuilder().append(str).append(x).append(str2).append(y).append(str3);
    }

    public static StringBuilder builderOfTwoStrings(String str, String str2) {
        return new StringBuilder().append(str).append(str2);
    }

    public static StringBuilder builderOfThreeStrings(String str, String str2, String str3) {
        return new StringBuilder().append(str).append(str2).append(str3);
    }

    /**
     * Builds a new, mutable map with one entry on each call.
     */
    public static HashMap mapOf(String key, String value) {
        HashMap hashMap = new HashMap();

        hashMap.put(key, value);

        return hashMap;
    }

    /**
     * The exception is only built and returned, never thrown here, and this line runs only if
     * FlowKt.noImpl returns normally.
     */
    public static KotlinNothingValueException noImplResult() {
        FlowKt.noImpl();
        return new KotlinNothingValueException();
    }

    public static void bindTextureBetweenUnits(int glActiveTexturex, int i, int glBindTexturex, int i2) {
        GLES20.glActiveTexture(glActiveTexturex);
        GLES20.glBindTexture(i, glBindTexturex);
        GLES20.glActiveTexture(i2);
    }

    /**
     * Binds first, then sets four float parameters. Each glTexParameterf acts on whatever texture
     * is bound to its own target, so the parameters reach texture only where that target equals
     * target.
     */
    public static void bindTextureWithParameters(int target, int texture, int target2, int pname, float param, int target3, int pname2, float param2, int target4, int pname3, float param3, int target5, int pname4, float param4) {
        GLES20.glBindTexture(target, texture);
        GLES20.glTexParameterf(target2, pname, param);
        GLES20.glTexParameterf(target3, pname2, param2);
        GLES20.glTexParameterf(target4, pname3, param3);
        GLES20.glTexParameterf(target5, pname4, param4);
    }

    /**
     * Unlike Log.w, the tag comes last, and message is followed directly by value, so "count=" and
     * 3 log "count=3".
     */
    public static void logWarning(int capacity, String message, int value, String tag) {
        Log.w(tag, new StringBuilder(capacity).append(message).append(value).toString());
    }

    /**
     * The first int goes with the first key, and so on; the ints are boxed, and if a key repeats,
     * the later value wins.
     */
    public static void putFourInts(int i, HashMap map, String str, int i2, String str2, int i3, String str3, int i4, String str4) {
        map.put(str, i);
        map.put(str2, i2);
        map.put(str3, i3);
        map.put(str4, i4);
    }

    public static long currentTime() {
        return new Date().getTime();
    }

    /**
     * Appends the text that StringUtils.getString gives for id and args, then str; nothing is
     * returned, so the result stays in the caller's builder.
     */
    public static void appendFormattedAndString(int id, Object[] args, StringBuilder builder, String str) {
        builder.append(StringUtils.getString(id, args));
        builder.append(str);
    }

    /**
     * apply updates the in-memory preferences at once and writes them to storage in the
     * background, reporting no success or failure.
     */
    public static void putStringAndApply(SharedPreferences preferences, String str, String str2) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(str, str2);
        edit.apply();
    }

    /**
     * Stores a new inner a, created on owner with i and i2, under key, replacing any entry already
     * held for that key.
     */
    public static void putAdUnitEntry(d_2 owner, int i, int i2, Map map, com.ironsource.mediationsdk.adunit.a.b key) {
        map.put(key, owner.new a(i, i2));
    }

    /**
     * str2 is the tag, and the message is str followed by the fragment's toString.
     */
    public static void logVerboseFragment(String str, Fragment fragment, String str2) {
        android.util.Log.v(str2, str + fragment);
    }

    /**
     * str4 is the tag, and the message joins str, str2 and str3 in that order.
     */
    public static void logInfo(String str, String str2, String str3, String str4) {
        Logger.i(str4, new StringBuilder(str).append(str2).append(str3).toString());
    }

    public static void appendIntAndTwoStrings(StringBuilder sb, int i, String str, String str2) {
        sb.append(i);
        sb.append(str);
        sb.append(str2);
    }

    public static void appendStringCharString(StringBuilder sb, String str, char c, String str2) {
        sb.append(str);
        sb.append(c);
        sb.append(str2);
    }

    public static void appendStringLongString(StringBuilder sb, String str, long j, String str2) {
        sb.append(str);
        sb.append(j);
        sb.append(str2);
    }

    /**
     * Logs the builder's entire content, including any text it held before these two appends.
     */
    public static void appendTwoAndLogVerbose(StringBuilder sb, String str, String str2, IronLog ironLog) {
        sb.append(str);
        sb.append(str2);
        ironLog.verbose(sb.toString());
    }

    public static void appendThree(StringBuilder sb, String str, String str2, String str3) {
        sb.append(str);
        sb.append(str2);
        sb.append(str3);
    }

    /**
     * enforceInterface throws SecurityException unless the next interface token in the parcel
     * equals str, so the parcel must be positioned at that token; the strong binder after it is
     * wrapped as an IMediaController.
     */
    public static IMediaController readMediaController(Parcel parcel, String str) {
        parcel.enforceInterface(str);
        return IMediaController.Stub.asInterface(parcel.readStrongBinder());
    }

    public static void appendFour(StringBuilder sb, String str, String str2, String str3, String str4) {
        sb.append(str);
        sb.append(str2);
        sb.append(str3);
        sb.append(str4);
    }

    public static BillingResult buildBillingResult(int responseCode, String debugMessage) {
        BillingResult.Builder builder = BillingResult.newBuilder();
        builder.setResponseCode(responseCode);
        builder.setDebugMessage(debugMessage);
        return builder.build();
    }

    /**
     * The binder is read before the parcel is recycled, and the caller must not touch the parcel
     * afterwards.
     */
    public static IObjectWrapper readObjectWrapperAndRecycle(Parcel parcel) {
        IObjectWrapper asInterface = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
        parcel.recycle();
        return asInterface;
    }

    /**
     * Calls d on target with str and objArr, then returns a fresh i whatever d did, unless d
     * throws.
     */
    public static i invokeAndCreate(ag target, String str, Object[] objArr) {
        target.d(str, objArr);
        return new i();
    }

}
