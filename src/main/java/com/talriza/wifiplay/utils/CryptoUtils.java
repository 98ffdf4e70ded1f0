package com.talriza.wifiplay.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class CryptoUtils {
   /**
    * A reversible Base64 text form (no ':' and no line break, so it fits the ':'-split, line-based
    * messages), not a secret: the hotspot password in the ticket and the extra-port JSON travel
    * in it. Decoding uses the platform default charset for both byte conversions, while
    * encodeString uses UTF-8. A null argument throws NullPointerException.
    */
   public static String decodeString(String to_be_decoded) {

       String decoded;


       ///Converting given string into bytes
       byte[] bb = to_be_decoded.getBytes();


       //decoding the bytes
       //storing decoded bytes into new array
       byte[] keyByte=Base64.decode(bb, Base64.DEFAULT);

       //converting decoded bytes into decoded string
       decoded=new String(keyByte);

       //returning decoded string
       return decoded;
   }

   public static String encodeString(String to_be_encoded){
       String encoded;

       //converting string to be encode into bytes array

       byte[] ss = to_be_encoded.getBytes(StandardCharsets.UTF_8);

       //encoding the bytes

       encoded=Base64.encodeToString(ss, Base64.NO_WRAP);

       //returning encoded value
       return encoded;

   }

}
