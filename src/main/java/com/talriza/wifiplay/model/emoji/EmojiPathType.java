/*
 * Names the allowed emoji path-type strings. With SOURCE retention the annotation only marks
 * fields and parameters for tools and is gone at run time.
 */
package com.talriza.wifiplay.model.emoji;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.PARAMETER, ElementType.FIELD})
public @interface EmojiPathType {
    String ASSETS = "assets";
    String NETURL = "neturl";
    String DRAWABLE = "drawable";
    String MIPMAP = "mipmap";
}
