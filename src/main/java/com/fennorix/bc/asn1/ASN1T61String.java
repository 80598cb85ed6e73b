/*
 * Stores an ASN.1 universal type 20 string as raw content bytes and converts between those bytes
 * and Java strings through the Strings helpers. Instances come from getInstance in four ways:
 * returned as is, taken from an encodable's primitive, parsed from a byte array, or read from a
 * tagged object through TYPE. Implicit octets go to createPrimitive, which wraps them in a
 * DERT61String without copying. Encoding writes the stored bytes as a primitive definite-length
 * value, and equality and hashing look only at those bytes.
 */
package com.fennorix.bc.asn1;

import com.fennorix.bc.util.Arrays;
import com.fennorix.bc.util.Strings;

import java.io.IOException;

/**
 * ITU-T T.61 字符串
 */
public abstract class ASN1T61String 
	extends ASN1Primitive implements ASN1String
{

    /**
     * Binds this class to universal tag 20; for implicit tagging the octet string's bytes are
     * reused directly as the contents.
     */
    static final ASN1UniversalType TYPE = new ASN1UniversalType(ASN1T61String.class, 20) {
		@Override
		ASN1Primitive fromImplicitPrimitive(DEROctetString octetString) {
			return ASN1T61String.createPrimitive(octetString.getOctets());
		}
	};

    public static ASN1T61String getInstance(Object obj)
    {
        // A null argument returns null rather than throwing.
        if (obj == null || obj instanceof ASN1T61String)
        {
            return (ASN1T61String)obj;
        }
        if (obj instanceof ASN1Encodable)
        {
            ASN1Primitive primitive = ((ASN1Encodable)obj).toASN1Primitive();
            if (primitive instanceof ASN1T61String)
            {
                return (ASN1T61String)primitive;
            }
        }

        if (obj instanceof byte[])
        {
            try
            {
                // The cast sits inside the try, so both a parse failure and bytes that decode to
                // another type end up as IllegalArgumentException.
                return (ASN1T61String)TYPE.fromByteArray((byte[])obj);
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException("encoding error in getInstance: " + e.toString());
            }
        }

        // Also reached for an encodable whose primitive is some other type.
        throw new IllegalArgumentException("illegal object in getInstance: " + obj.getClass().getName());
    }

    public static ASN1T61String getInstance(ASN1TaggedObject taggedObject, boolean declaredExplicit)
    {
    	return (ASN1T61String)TYPE.getContextTagged(taggedObject, declaredExplicit);
    }

    public static ASN1T61String getTagged(ASN1TaggedObject taggedObject, boolean declaredExplicit)
    {
    	return (ASN1T61String)TYPE.getTagged(taggedObject, declaredExplicit);
    }

    final byte[] contents;

    /**
     * 从一个java字符串构造`ASN1T61String`。T61Strings中的字符
     * 使用ISO main字符集使用它们的8位编码。
     * 注意:使用该构造函数时需要注意潜在的字符集转换的影响。
     */
    ASN1T61String(String string)
    {
        this.contents = Strings.toByteArray(string);
    }

    /**
     * When clone is false the caller's array is kept as is, so the caller must not change it
     * afterwards.
     */
    ASN1T61String(byte[] contents, boolean clone)
    {
		this.contents = clone ? Arrays.clone(contents) : contents;
    }

    /**
     * 返回基础字符数组的java字符串转换
     *通过ISO main字符串的8位编码解释为字符。
     */
    public final String getString()
    {
        return Strings.fromByteArray(contents);
    }

    public String toString()
    {
        return getString();
    }

	final boolean encodeConstructed() {
		return false;
	}

	final int encodedLength(boolean withTag) {
		// The length depends only on the number of content bytes, because the encoding is always
		// primitive.
		return ASN1OutputStream.getLengthOfEncodingDL(withTag, contents.length);
	}

	final void encode(ASN1OutputStream out, boolean withTag) throws IOException {
		out.writeEncodingDL(withTag, 20, contents);
    }

    /**
     * 由T61String中的基本8位字符组成的八位元组字符串。
     * 注意:这会将包含的内容解释为使用8位编码的字符
     * iso main字符集。
     */
    public final byte[] getOctets()
    {
        // Returns a copy, so callers cannot alter the stored contents.
        return Arrays.clone(contents);
    }

	final boolean asn1Equals(ASN1Primitive aSN1Object) {
		if (!(aSN1Object instanceof ASN1T61String))
        {
            return false;
        }

		ASN1T61String other = (ASN1T61String)aSN1Object;

        // Equality is decided by the content bytes alone, so any two instances of this type
        // holding equal bytes compare equal.
        return Arrays.areEqual(this.contents, other.contents);
    }

    public final int hashCode()
    {
        return Arrays.hashCode(this.contents);
    }

    static ASN1T61String createPrimitive(byte[] contents)
    {
        return new DERT61String(contents, false);
    }
}
