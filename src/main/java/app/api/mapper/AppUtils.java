/*
 * Collects static helpers for an Android client. They cover image blurring (a RenderScript
 * intrinsic and a pure-Java stack blur), reading and writing a profile as prefixed tags, one-shot
 * location lookup, message-id array wrapping, file copying and byte decoding. The rest are Java
 * versions of Kotlin standard-library helpers for results, ranges, sequences, class mapping and
 * coroutine start-up. The methods keep no shared state; only the two location methods read
 * anything outside their arguments, the session's current activity through SessionManager.
 * readProfile and toXml map the same eight tag names to the same ChatItem fields. startCoroutine
 * chains createCoroutineWithReceiver, intercepted and resumeWith.
 */
package app.api.mapper;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import androidx.core.content.ContextCompat;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import kotlin.Result;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.BaseContinuationImpl;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.ClassBasedDeclarationContainer;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.reflect.KClass;
import kotlin.sequences.ConstrainedOnceSequence;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import app.image.LayoutUtils;
import app.model.ChatItem;
import app.model.MessageRecord;
import app.support.SessionManager;
import app.support.StringUtils;
import app.support.CrashReporter;
import app.util.Util;

public class AppUtils {
    /**
     * Blurs the bitmap in place with the RenderScript blur intrinsic and returns that same
     * instance, so callers see the input changed. An input allocation is built from the bitmap, an
     * output allocation of the same type receives the blur, and copyTo writes the result back over
     * the bitmap. The finally block releases the context, both allocations and the script on every
     * exit, including when a step such as setRadius throws; objects not yet created are still null
     * and are skipped.
     */
    @TargetApi(18)
    public static Bitmap blurBitmap(Context context, Bitmap bitmap, int radius) {
        RenderScript renderScript = null;
        Allocation inputAllocation = null;
        Allocation outputAllocation = null;
        ScriptIntrinsicBlur scriptIntrinsicBlur = null;
        try {
            renderScript = RenderScript.create(context);
            renderScript.setMessageHandler(new RenderScript.RSMessageHandler());
            inputAllocation = Allocation.createFromBitmap(renderScript, bitmap, Allocation.MipmapControl.MIPMAP_NONE, 1);
            outputAllocation = Allocation.createTyped(renderScript, inputAllocation.getType());
            // U8_4 describes four 8-bit channels per pixel, the element layout the intrinsic is
            // created for here.
            scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            scriptIntrinsicBlur.setInput(inputAllocation);
            scriptIntrinsicBlur.setRadius((float) radius);
            scriptIntrinsicBlur.forEach(outputAllocation);
            outputAllocation.copyTo(bitmap);
            return bitmap;
        } finally {
            if (renderScript != null) {
                renderScript.destroy();
            }
            if (inputAllocation != null) {
                inputAllocation.destroy();
            }
            if (outputAllocation != null) {
                outputAllocation.destroy();
            }
            if (scriptIntrinsicBlur != null) {
                scriptIntrinsicBlur.destroy();
            }
        }
    }

    /**
     * Builds a ChatItem from text holding tags named prefix plus a suffix, so prefix "a" reads
     * a_profileid, a_age and so on. The profile id is parsed unconditionally, so a non-numeric
     * value makes Long.parseLong throw NumberFormatException. The two optional ids are parsed only
     * when non-empty, leaving those fields at their defaults otherwise.
     */
    public static ChatItem readProfile(String xml, String prefix) {
        ChatItem chatItem = new ChatItem();
        chatItem.userId = Long.parseLong(LayoutUtils.extractTag(xml, prefix + "_profileid"));
        String photoId = LayoutUtils.extractTag(xml, prefix + "_profilephotoid");
        if (!StringUtils.isEmpty(photoId)) {
            chatItem.replyId = Long.parseLong(photoId);
        }
        String avatarId = LayoutUtils.extractTag(xml, prefix + "_avatarid");
        if (!StringUtils.isEmpty(avatarId)) {
            chatItem.threadId = Long.parseLong(avatarId);
        }
        chatItem.url = LayoutUtils.extractTag(xml, prefix + "_age");
        chatItem.title = LayoutUtils.extractTag(xml, prefix + "_city");
        chatItem.subtitle = LayoutUtils.extractTag(xml, prefix + "_countrycode");
        chatItem.avatar = LayoutUtils.extractTag(xml, prefix + "_gender");
        chatItem.name = LayoutUtils.extractTag(xml, prefix + "_name");
        return chatItem;
    }

    /**
     * Concatenates eight tag pairs in a fixed order: profileid, age, city, countrycode, gender,
     * name, profilephotoid, avatarid. The last two are built by plain string concatenation, so
     * prefix "u" and threadId 9 end the output with <u_avatarid>9</u_avatarid>.
     */
    public static String toXml(ChatItem chatItem, String prefix) {
        return new StringBuffer().append(Util.builderOfThreeStrings("<", prefix, "_profileid>").append(chatItem.userId).append("</").append(prefix).append("_profileid>").toString()).append(Util.appendFourAndBuild(new StringBuilder().append("<").append(prefix).append("_age>"), chatItem.url, "</", prefix, "_age>")).append(Util.appendFourAndBuild(new StringBuilder().append("<").append(prefix).append("_city>"), chatItem.title, "</", prefix, "_city>")).append(Util.appendFourAndBuild(new StringBuilder().append("<").append(prefix).append("_countrycode>"), chatItem.subtitle, "</", prefix, "_countrycode>")).append(Util.appendFourAndBuild(new StringBuilder().append("<").append(prefix).append("_gender>"), chatItem.avatar, "</", prefix, "_gender>")).append(Util.appendFourAndBuild(new StringBuilder().append("<").append(prefix).append("_name>"), chatItem.name, "</", prefix, "_name>")).append("<" + prefix + "_profilephotoid>" + chatItem.replyId + "</" + prefix + "_profilephotoid>").append("<" + prefix + "_avatarid>" + chatItem.threadId + "</" + prefix + "_avatarid>").toString();
    }

    /**
     * Holds a position as two floats; the double inputs are narrowed, so precision beyond what a
     * float carries is lost.
     */
    public static class GeoPoint {
        public float latitude;
        public float longitude;

        /**
         * Takes latitude first, then longitude, matching both call sites in this class.
         */
        public GeoPoint(double d, double d2) {
            this.longitude = -1.0f;
            this.latitude = -1.0f;
            this.longitude = (float) d2;
            this.latitude = (float) d;
        }
    }

    /**
     * Receives the position found by requestLocation; it may never be called when no position is
     * available or an error occurs.
     */
    public interface LocationCallback {
        void onLocation(GeoPoint geoPoint);
    }

    /**
     * Asks for one fix and delivers it through the callback. It returns silently when the current
     * activity is paused or no location permission is granted. With the GPS or network provider
     * enabled, requestSingleUpdate delivers asynchronously; otherwise the last cached location, if
     * any, is passed synchronously. Any Throwable, including a null activity or a
     * SecurityException, is reported to CrashReporter and swallowed.
     */
    public static void requestLocation(Context context, final LocationCallback locationCallback) {
        try {
            if (!SessionManager.getInstance().activity.isPaused()) {
                LocationManager locationManager = (LocationManager) context.getSystemService("location");
                boolean networkEnabled = locationManager.isProviderEnabled("network");
                boolean gpsEnabled = locationManager.isProviderEnabled("gps");
                // Before API 23 permissions are granted at install time; from 23 on either coarse
                // or fine location is enough, and 0 is the granted result.
                if (Build.VERSION.SDK_INT < 23 || (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == 0 || ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == 0)) {
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(2);
                    if (gpsEnabled || networkEnabled) {
                        locationManager.requestSingleUpdate(criteria, new LocationListener() {
                            @Override
                            public void onStatusChanged(String str, int i, Bundle bundle) {
                            }

                            @Override
                            public void onProviderEnabled(String str) {
                            }

                            @Override
                            public void onProviderDisabled(String str) {
                            }

                            @Override
                            public void onLocationChanged(Location location) {
                                locationCallback.onLocation(new GeoPoint(location.getLatitude(), location.getLongitude()));
                            }
                        }, Looper.myLooper());
                        // Returning here keeps the fallback below from also calling back.
                        return;
                    }
                    // No provider is enabled: fall back to the last known position
                    Location lastLocation = findLastKnownLocation(context);
                    if (lastLocation != null) {
                        locationCallback.onLocation(new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude()));
                    }
                }
            }
        } catch (Throwable th) {
            CrashReporter.report(th, true);
        }
    }

    /**
     * Returns the cached GPS fix if there is one, else the first non-null cached fix among all
     * providers in getProviders order. The false argument includes disabled providers too. Gives
     * null when none exists, the activity is paused or permission is missing. No new request is
     * made, so the fix may be old. Exceptions propagate, though requestLocation catches them.
     */
    public static Location findLastKnownLocation(Context context) {
        if (SessionManager.getInstance().activity.isPaused()) {
            return null;
        }
        if (Build.VERSION.SDK_INT < 23 || (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == 0 || ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == 0)) {
            LocationManager locationManager = (LocationManager) context.getSystemService("location");
            Location lastKnownLocation = locationManager.getLastKnownLocation("gps");
            if (lastKnownLocation != null) {
                return lastKnownLocation;
            }
            Iterator it = locationManager.getProviders(false).iterator();
            while (it.hasNext()) {
                Location providerLocation = locationManager.getLastKnownLocation((String) it.next());
                if (providerLocation != null) {
                    return providerLocation;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Maps each id to a new MessageRecord with only messageId set, keeping order and length. A
     * null array gives null, an empty one an empty array, and null elements become records with a
     * null id.
     */
    public static MessageRecord[] wrapIds(Long[] ids) {
        if (ids != null) {
            MessageRecord[] records = new MessageRecord[ids.length];
            int i = 0;
            for (Long id : ids) {
                MessageRecord messageRecord = new MessageRecord();
                messageRecord.messageId = id;
                records[i] = messageRecord;
                i++;
            }
            return records;
        }
        return null;
    }

    /**
     * Returns a new array one longer than the input, with a record for id at index 0 and the input
     * records shifted up by one; the records themselves are shared, not copied. For example, [r1,
     * r2] and id 5 yield [record(5), r1, r2], and a null input yields a one-element array.
     */
    public static MessageRecord[] prependId(MessageRecord[] records, Long id) {
        MessageRecord[] result = new MessageRecord[(records != null ? records.length + 1 : 1)];
        MessageRecord messageRecord = new MessageRecord();
        messageRecord.messageId = id;
        result[0] = messageRecord;
        int target = 1;
        if (records != null) {
            int length = records.length;
            int source = 0;
            while (source < length) {
                result[target] = records[source];
                source++;
                target++;
            }
        }
        return result;
    }

    /**
     * Combines the contexts with plus, where elements of the second replace those with the same
     * key in the first; only the second argument is null-checked.
     */
    public static CoroutineContext foldContext(CoroutineContext baseContext, CoroutineContext context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return baseContext.plus(context);
    }

    /**
     * Returns a fixed-size list backed by the array, so set writes through to the array and add or
     * remove throw UnsupportedOperationException.
     */
    public static final <T> List<T> asList(T[] array) {
        Intrinsics.checkNotNullParameter(array, "$this$asList");
        List<T> asList = Arrays.asList(array);
        Intrinsics.checkNotNullExpressionValue(asList, "ArraysUtilJVM.asList(this)");
        return asList;
    }

    /**
     * Returns an immutable one-element list; a null element is allowed.
     */
    public static final <T> List<T> singletonList(T element) {
        List<T> singletonList = Collections.singletonList(element);
        Intrinsics.checkNotNullExpressionValue(singletonList, "java.util.Collections.singletonList(element)");
        return singletonList;
    }

    /**
     * Wraps the throwable in Kotlin's Result.Failure marker so throwOnFailure can recognise and
     * rethrow it.
     */
    public static final Object failure(Throwable th) {
        Intrinsics.checkNotNullParameter(th, "exception");
        return new Result.Failure(th);
    }

    /**
     * Rethrows the stored exception unchanged for a failure value; any other object, null
     * included, counts as success. sneakyThrow lets checked exceptions escape without a throws
     * clause, so the outer throw is never reached.
     */
    public static final void throwOnFailure(Object result) {
        if (result instanceof Result.Failure) {
            throw sneakyThrow(((Result.Failure) result).exception);
        }
    }

    /**
     * Returns the smaller value; on a tie it returns value.
     */
    public static final long minLong(long value, long other) {
        return value > other ? other : value;
    }

    /**
     * Returns the larger value; on a tie it returns value.
     */
    public static final long maxLong(long value, long other) {
        return value < other ? other : value;
    }

    /**
     * Gives the exact size for any Collection, and defaultSize for other iterables, whose size is
     * unknown without iterating them.
     */
    public static final <T> int collectionSizeOrDefault(Iterable<? extends T> iterable, int defaultSize) {
        Intrinsics.checkNotNullParameter(iterable, "$this$collectionSizeOrDefault");
        return iterable instanceof Collection ? ((Collection) iterable).size() : defaultSize;
    }

    /**
     * Clamps i into [i2, i3]: coerceIn(15, 0, 10) is 10 and coerceIn(-3, 0, 10) is 0. An empty
     * range, with i2 above i3, throws IllegalArgumentException.
     */
    public static final int coerceIn(int i, int i2, int i3) {
        if (i2 <= i3) {
            return i < i2 ? i2 : i > i3 ? i3 : i;
        }
        throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum "+i3+" is less than minimum "+i2+'.');
    }

    /**
     * Creates a not-yet-started continuation that runs the block when resumed with Unit. A block
     * extending BaseContinuationImpl, as suspend lambdas do, builds its own continuation through
     * create; other blocks go through createCoroutineUnintercepted. No dispatcher is applied;
     * intercepted does that.
     */
    public static final <T> Continuation<Unit> createCoroutine(Function1<? super Continuation<? super T>, ? extends Object> block, Continuation<? super T> completion) {
        Intrinsics.checkNotNullParameter(block, "$this$createCoroutineUnintercepted");
        Intrinsics.checkNotNullParameter(completion, "completion");
        Intrinsics.checkNotNullParameter(completion, "completion");
        if (block instanceof BaseContinuationImpl) {
            return ((BaseContinuationImpl) block).create(completion);
        }
        CoroutineContext context = completion.getContext();
        Continuation continuation = IntrinsicsKt.createCoroutineUnintercepted(block, completion);
        return continuation;
    }

    /**
     * Same as createCoroutine, but passes receiver as the block's first argument through the
     * two-argument create.
     */
    public static final <R, T> Continuation<Unit> createCoroutineWithReceiver(Function2<? super R, ? super Continuation<? super T>, ? extends Object> block, R receiver, Continuation<? super T> completion) {
        Intrinsics.checkNotNullParameter(block, "$this$createCoroutineUnintercepted");
        Intrinsics.checkNotNullParameter(completion, "completion");
        Intrinsics.checkNotNullParameter(completion, "completion");
        if (block instanceof BaseContinuationImpl) {
            return ((BaseContinuationImpl) block).create(receiver, completion);
        }
        CoroutineContext context = completion.getContext();
        Continuation continuation = IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion);
        return continuation;
    }

    /**
     * Asks a ContinuationImpl for its intercepted form, which applies the dispatcher from its
     * context. Any other continuation, or a null answer, falls back to the original, so the result
     * is never null.
     */
    public static final <T> Continuation<T> intercepted(Continuation<? super T> continuation) {
        Intrinsics.checkNotNullParameter(continuation, "$this$intercepted");
        ContinuationImpl continuationImpl = (ContinuationImpl) (!(continuation instanceof ContinuationImpl) ? null : continuation);
        if (continuationImpl != null) {
            Continuation<Object> intercepted = continuationImpl.intercepted();
            if (intercepted != null) {
                return (Continuation<T>) intercepted;
            }
        }
        return (Continuation<T>) continuation;
    }

    /**
     * Checks both upper- and lower-case forms because for some characters the two mappings
     * disagree, and one check alone would miss a match.
     */
    public static final boolean charEqualsIgnoreCase(char c, char c2, boolean ignoreCase) {
        if (c == c2) {
            return true;
        }
        if (!ignoreCase) {
            return false;
        }
        if (Character.toUpperCase(c) == Character.toUpperCase(c2)) {
            return true;
        }
        return Character.toLowerCase(c) == Character.toLowerCase(c2);
    }

    /**
     * Accepts 2 through 36 inclusive, the range Character.digit supports, and returns the radix
     * unchanged; 16 passes, while 1 throws IllegalArgumentException naming the range.
     */
    public static final int checkRadix(int radix) {
        if (2 <= radix && 36 >= radix) {
            return radix;
        }
        throw new IllegalArgumentException(Util.builderOfStringIntString("radix ", radix, " was not in valid range ").append(new IntRange(2, 36)).toString());
    }

    /**
     * Also accepts Unicode space characters, such as the no-break space, which
     * Character.isWhitespace alone rejects.
     */
    public static final boolean isWhitespaceChar(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    /**
     * Orders null before any non-null value and treats identical references, including two nulls,
     * as equal; compareValues(null, 3) is -1. Otherwise it uses the first value's compareTo.
     */
    public static final <T extends Comparable<?>> int compareValues(T t, T t2) {
        if (t == t2) {
            return 0;
        }
        return t == null ? -1 : t2 == null ? 1 : ((Comparable<Object>) t).compareTo(t2);
    }

    /**
     * Wraps the iterator as a sequence that can be iterated only once, since the iterator is
     * consumed; a second iteration throws IllegalStateException. An already constrained sequence
     * is returned as is.
     */
    public static final <T> Sequence<T> asSequence(Iterator<? extends T> it) {
        Intrinsics.checkNotNullParameter(it, "$this$asSequence");
        Sequence sequence = SequencesKt.asSequence(it);
        Intrinsics.checkNotNullParameter(sequence, "$this$constrainOnce");
        return sequence instanceof ConstrainedOnceSequence ? sequence : new ConstrainedOnceSequence(sequence);
    }

    /**
     * Fills in defaults for the arguments whose bits are set in mask: 2 resets destinationOffset,
     * 4 resets startIndex, and 8 sets endIndex to the source length. It then copies
     * source[startIndex, endIndex) to destination at destinationOffset. Mask 14 copies the whole
     * source to the start of destination. System.arraycopy throws on bad indices or incompatible
     * element types.
     */
    public static Object[] copyInto$default(Object[] source, Object[] destination, int destinationOffset, int startIndex, int endIndex, int mask) {
        if ((mask & 2) != 0) {
            destinationOffset = 0;
        }
        if ((mask & 4) != 0) {
            startIndex = 0;
        }
        if ((mask & 8) != 0) {
            endIndex = source.length;
        }
        Intrinsics.checkNotNullParameter(source, "$this$copyInto");
        Intrinsics.checkNotNullParameter(destination, "destination");
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
        return destination;
    }

    /**
     * Maps each of the nine primitive classes to its wrapper, such as int to Integer and void to
     * Void; other classes return unchanged. The cast throws ClassCastException for a KClass not
     * backed by ClassBasedDeclarationContainer.
     */
    public static final <T> Class<T> javaObjectType(KClass<T> kClass) {
        Intrinsics.checkNotNullParameter(kClass, "$this$javaObjectType");
        Class javaClass = ((ClassBasedDeclarationContainer) kClass).getJClass();
        if (!javaClass.isPrimitive()) {
            return javaClass;
        }
        switch (javaClass.getName()) {
            case "double":
                javaClass = Double.class;
                break;
            case "int":
                javaClass = Integer.class;
                break;
            case "byte":
                javaClass = Byte.class;
                break;
            case "char":
                javaClass = Character.class;
                break;
            case "long":
                javaClass = Long.class;
                break;
            case "void":
                javaClass = Void.class;
                break;
            case "boolean":
                javaClass = Boolean.class;
                break;
            case "float":
                javaClass = Float.class;
                break;
            case "short":
                javaClass = Short.class;
                break;
            default:
                break;
        }
        return javaClass;
    }

    /**
     * Creates the continuation with the receiver, routes it through the context's interceptor,
     * then resumes it with Unit. The block then runs until its first suspension or its end, and
     * completion receives the result.
     */
    public static final <R, T> void startCoroutine(Function2<? super R, ? super Continuation<? super T>, ? extends Object> block, R receiver, Continuation<? super T> completion) {
        Intrinsics.checkNotNullParameter(block, "$this$startCoroutine");
        Intrinsics.checkNotNullParameter(completion, "completion");
        intercepted(createCoroutineWithReceiver(block, receiver, completion)).resumeWith(Unit.INSTANCE);
    }

    // Initial hash map capacity that holds the given number of entries at load factor 0.75
    public static final int hashCapacity(int i) {
        // Counts below 3 get one extra slot; counts below 2^30 are divided by 0.75 plus 1, so 6
        // gives 9; larger counts give Integer.MAX_VALUE, and negative input is returned unchanged.
        return i < 0 ? i : i < 3 ? i + 1 : i < 1073741824 ? (int) ((((float) i) / 0.75f) + 1.0f) : Integer.MAX_VALUE;
    }

    /**
     * Skips the case where both are the same object, since Throwable.addSuppressed rejects
     * self-suppression with IllegalArgumentException.
     */
    public static final void addSuppressed(Throwable th, Throwable th2) {
        Intrinsics.checkNotNullParameter(th, "$this$addSuppressed");
        Intrinsics.checkNotNullParameter(th2, "exception");
        if (th != th2) {
            th.addSuppressed(th2);
        }
    }

    /**
     * Closes the resource after a block has run. Without a pending cause, a close failure
     * propagates. With one, the close failure is attached to cause as suppressed, so cause stays
     * the exception the caller rethrows.
     */
    public static final void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeException) {
            addSuppressed(cause, closeException);
        }
    }

    /**
     * Drains the sequence into an ArrayList, then optimizeReadOnlyList swaps in a shared empty or
     * single-element list for sizes 0 and 1. An endless sequence never returns.
     */
    public static final <T> List<T> sequenceToList(Sequence<? extends T> sequence) {
        Intrinsics.checkNotNullParameter(sequence, "$this$toList");
        Intrinsics.checkNotNullParameter(sequence, "$this$toMutableList");
        ArrayList arrayList = new ArrayList();
        Intrinsics.checkNotNullParameter(sequence, "$this$toCollection");
        Intrinsics.checkNotNullParameter(arrayList, "destination");
        Iterator iterator = sequence.iterator();
        while (iterator.hasNext()) {
            arrayList.add(iterator.next());
        }
        return CollectionsKt.optimizeReadOnlyList(arrayList);
    }

    /**
     * Makes the result take the divisor's sign. A non-zero remainder whose sign differs from i2,
     * shown by a negative XOR, gets i2 added. For floorMod(-7, 3), -7 % 3 is -1, -1 ^ 3 is
     * negative, so the result is 2. A zero divisor throws ArithmeticException.
     */
    public static final int floorMod(int i, int i2) {
        int i3 = i % i2;
        return (i3 != 0 && (i3 ^ i2) < 0) ? i3 + i2 : i3;
    }

    // Reads length bytes as a big-endian number, or little-endian when littleEndian is set
    public static int bytesToInt(byte[] bytes, int offset, int length, boolean littleEndian) {
        int step;
        if (littleEndian) {
            // Little-endian reads start at the last byte and walk backwards, so the most
            // significant byte always comes first; {1, 2} gives 258 big-endian and 513
            // little-endian.
            offset += length - 1;
            step = -1;
        } else {
            step = 1;
        }
        int value = 0;
        while (true) {
            int remaining = length - 1;
            if (length <= 0) {
                return value;
            }
            // Masking with 255 stops sign extension of negative bytes. Beyond four bytes, only the
            // last four read survive the shifts, and length 0 returns 0.
            value = (value << 8) | (bytes[offset] & 255);
            offset += step;
            length = remaining;
        }
    }

    /**
     * Creates the file if absent and overwrites any content. Failures, such as a missing parent
     * directory, are printed and swallowed, so the caller cannot tell whether the write succeeded.
     */
    public static void writeBytes(byte[] bytes, File file) {
        FileOutputStream fileOutputStream = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    // Stack blur: a horizontal pass into per-channel buffers, then a vertical pass back into the pixels
    public static Bitmap fastBlur(Bitmap bitmap, int radius, boolean reuseBitmap) {
        // With reuseBitmap false the blur runs on a mutable copy in the same config, leaving the
        // input untouched.
        Bitmap result;
        if (reuseBitmap) {
            result = bitmap;
        } else {
            result = bitmap.copy(bitmap.getConfig(), true);
        }
        // A radius below 1 gives null rather than a bitmap.
        if (radius < 1) {
            return null;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        int pixelCount = width * height;
        int[] pixels = new int[pixelCount];
        result.getPixels(pixels, 0, width, 0, 0, width, height);
        int maxX = width - 1;
        int maxY = height - 1;
        // The window spans radius pixels on each side plus the centre, so radius 2 gives 5.
        int windowSize = radius + radius + 1;
        int[] reds = new int[pixelCount];
        int[] greens = new int[pixelCount];
        int[] blues = new int[pixelCount];
        int[] edgeOffsets = new int[Math.max(width, height)];
        // The weights form a triangle peaking at radius+1, and their total is (radius+1) squared;
        // for radius 2, weights 1,2,3,2,1 sum to 9. Every weighted sum of 8-bit values stays below
        // divisor*256, so divideTable maps a sum straight to its average.
        int divisorRoot = (windowSize + 1) >> 1;
        int divisor = divisorRoot * divisorRoot;
        int tableSize = divisor * 256;
        int[] divideTable = new int[tableSize];
        for (int i = 0; i < tableSize; i++) {
            divideTable[i] = i / divisor;
        }
        // Ring buffer of windowSize red, green and blue triples for the pixels in the window,
        // reused by both passes.
        int[][] stack = (int[][]) Array.newInstance(Integer.TYPE, new int[]{windowSize, 3});
        int centerWeight = radius + 1;
        int index = 0;
        int rowOffset = 0;
        for (int y = 0; y < height; y++) {
            int redSum = 0;
            int greenSum = 0;
            int blueSum = 0;
            int redOutSum = 0;
            int greenOutSum = 0;
            int blueOutSum = 0;
            int redInSum = 0;
            int greenInSum = 0;
            int blueInSum = 0;
            // Seeds the window for the row, clamping positions past either edge to the edge pixel.
            // outSum holds the left half including the centre, inSum the right half; these running
            // totals let the triangle sum slide with additions only.
            for (int i = -radius; i <= radius; i++) {
                int pixel = pixels[Math.min(maxX, Math.max(i, 0)) + index];
                int[] entry = stack[i + radius];
                entry[0] = (pixel & 0xff0000) >> 16;
                entry[1] = (pixel & 0xff00) >> 8;
                entry[2] = pixel & 0xff;
                int weight = centerWeight - Math.abs(i);
                redSum += entry[0] * weight;
                greenSum += entry[1] * weight;
                blueSum += entry[2] * weight;
                if (i > 0) {
                    redInSum += entry[0];
                    greenInSum += entry[1];
                    blueInSum += entry[2];
                } else {
                    redOutSum += entry[0];
                    greenOutSum += entry[1];
                    blueOutSum += entry[2];
                }
            }
            int stackPointer = radius;
            // For each pixel: store the average, drop the outgoing half and the leaving pixel,
            // load the pixel radius+1 ahead, add the incoming half, then move the new centre from
            // the incoming to the outgoing half.
            for (int x = 0; x < width; x++) {
                reds[index] = divideTable[redSum];
                greens[index] = divideTable[greenSum];
                blues[index] = divideTable[blueSum];
                redSum -= redOutSum;
                greenSum -= greenOutSum;
                blueSum -= blueOutSum;
                // Slot stackPointer minus radius, modulo windowSize, holds the pixel leaving the
                // window, and is overwritten with the entering one.
                int[] entry = stack[(stackPointer - radius + windowSize) % windowSize];
                redOutSum -= entry[0];
                greenOutSum -= entry[1];
                blueOutSum -= entry[2];
                // The clamped x offset is the same in every row, so it is computed in the first
                // row and reused.
                if (y == 0) {
                    edgeOffsets[x] = Math.min(x + radius + 1, maxX);
                }
                int pixel = pixels[rowOffset + edgeOffsets[x]];
                entry[0] = (pixel & 0xff0000) >> 16;
                entry[1] = (pixel & 0xff00) >> 8;
                entry[2] = pixel & 0xff;
                redInSum += entry[0];
                greenInSum += entry[1];
                blueInSum += entry[2];
                redSum += redInSum;
                greenSum += greenInSum;
                blueSum += blueInSum;
                stackPointer = (stackPointer + 1) % windowSize;
                int[] nextEntry = stack[stackPointer % windowSize];
                redOutSum += nextEntry[0];
                greenOutSum += nextEntry[1];
                blueOutSum += nextEntry[2];
                redInSum -= nextEntry[0];
                greenInSum -= nextEntry[1];
                blueInSum -= nextEntry[2];
                index++;
            }
            rowOffset += width;
        }
        // Vertical pass over the horizontally blurred channels with the same scheme per column,
        // writing results back into pixels.
        for (int x = 0; x < width; x++) {
            int i = -radius;
            int redSum = 0;
            int greenSum = 0;
            int blueSum = 0;
            int redOutSum = 0;
            int greenOutSum = 0;
            int blueOutSum = 0;
            int redInSum = 0;
            int greenInSum = 0;
            int blueInSum = 0;
            // rowStart begins at a negative row offset that max(0, ...) clamps to the top row. It
            // stops advancing once i reaches maxY, so short images repeat their bottom row.
            int rowStart = i * width;
            for (; i <= radius; i++) {
                int source = Math.max(0, rowStart) + x;
                int[] entry = stack[i + radius];
                entry[0] = reds[source];
                entry[1] = greens[source];
                entry[2] = blues[source];
                int weight = centerWeight - Math.abs(i);
                redSum += reds[source] * weight;
                greenSum += greens[source] * weight;
                blueSum += blues[source] * weight;
                if (i > 0) {
                    redInSum += entry[0];
                    greenInSum += entry[1];
                    blueInSum += entry[2];
                } else {
                    redOutSum += entry[0];
                    greenOutSum += entry[1];
                    blueOutSum += entry[2];
                }
                if (i < maxY) {
                    rowStart += width;
                }
            }
            int stackPointer = radius;
            int target = x;
            for (int y = 0; y < height; y++) {
                // Keeps each pixel's own alpha byte and writes the averaged red, green and blue
                // beneath it.
                pixels[target] = (pixels[target] & -16777216) | (divideTable[redSum] << 16) | (divideTable[greenSum] << 8) | divideTable[blueSum];
                redSum -= redOutSum;
                greenSum -= greenOutSum;
                blueSum -= blueOutSum;
                int[] entry = stack[(stackPointer - radius + windowSize) % windowSize];
                redOutSum -= entry[0];
                greenOutSum -= entry[1];
                blueOutSum -= entry[2];
                if (x == 0) {
                    // Cached on the first column as a pixel index: the row radius+1 below y,
                    // clamped to the last row, times width.
                    edgeOffsets[y] = Math.min(y + centerWeight, maxY) * width;
                }
                int source = edgeOffsets[y] + x;
                entry[0] = reds[source];
                entry[1] = greens[source];
                entry[2] = blues[source];
                redInSum += entry[0];
                greenInSum += entry[1];
                blueInSum += entry[2];
                redSum += redInSum;
                greenSum += greenInSum;
                blueSum += blueInSum;
                stackPointer = (stackPointer + 1) % windowSize;
                int[] nextEntry = stack[stackPointer];
                redOutSum += nextEntry[0];
                greenOutSum += nextEntry[1];
                blueOutSum += nextEntry[2];
                redInSum -= nextEntry[0];
                greenInSum -= nextEntry[1];
                blueInSum -= nextEntry[2];
                target += width;
            }
        }
        // Writes the pixels back into result, which is the input bitmap itself when reuseBitmap is
        // true.
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Streams source into destination in 1 KB chunks, creating or truncating destination. It stops
     * when read returns no more bytes. The nested finally blocks close the output, then the input,
     * even when a read or write throws; those exceptions propagate.
     */
    public static void copyFile(File source, File destination) throws IOException {
        InputStream fileInputStream = new FileInputStream(source);
        try {
            OutputStream fileOutputStream = new FileOutputStream(destination);
            try {
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = fileInputStream.read(buffer);
                    if (read > 0) {
                        fileOutputStream.write(buffer, 0, read);
                    } else {
                        return;
                    }
                }
            } finally {
                fileOutputStream.close();
            }
        } finally {
            fileInputStream.close();
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so any Throwable, checked ones included, leaves
        // unchanged. The RuntimeException return type lets callers write throw sneakyThrow(...),
        // though no value is ever returned.
        throw (T) thrown;
    }
}
