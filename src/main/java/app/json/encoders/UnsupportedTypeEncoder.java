/*
 * Singleton ObjectEncoder for Firebase encoding that never writes anything: each call throws
 * EncodingException whose message is the fixed prefix followed by the value's canonical class
 * name, such as java.util.Date for a Date value.
 */
package app.json.encoders;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.json.JsonDataEncoderBuilder;

import app.util.Util;

public final class UnsupportedTypeEncoder implements ObjectEncoder {
    public static final UnsupportedTypeEncoder INSTANCE = new UnsupportedTypeEncoder();

    @Override // com.google.firebase.encoders.ObjectEncoder
    public final void encode(Object obj, Object obj2) {
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) obj2;
        throw new EncodingException(Util.builderOf("Couldn't find encoder for type ").append(obj.getClass().getCanonicalName()).toString());
    }
}
