package com;

/**
 * 加密基类
 */
public class CipherBase {
}
