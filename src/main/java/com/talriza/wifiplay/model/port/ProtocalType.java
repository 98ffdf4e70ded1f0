/*
 * Marks a field or parameter that holds a protocol string, with TCP and UDP as its values, and
 * exists only in source.
 */
package com.talriza.wifiplay.model.port;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.PARAMETER, ElementType.FIELD})
public @interface ProtocalType {
    String TCP = "tcp";
    String UDP = "udp";
}
