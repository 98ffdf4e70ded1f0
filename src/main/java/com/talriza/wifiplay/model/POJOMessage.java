package com.talriza.wifiplay.model;

import com.JsonFieldName;

/**
 * 由类型和数据组成的简单消息。
 */
public class POJOMessage {

    /**
     * Short wire keys "t" and "d" keep each message small. data may hold any object type.
     */
    @JsonFieldName(value = "t")
    public String type;

    @JsonFieldName(value = "d")
    public Object data;

    public POJOMessage(String _t,Object _d){
        type = _t;
        data = _d;
    }}
