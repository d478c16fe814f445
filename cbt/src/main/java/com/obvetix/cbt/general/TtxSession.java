package com.obvetix.cbt.general;

/**
 * 当前会话
 */
public class TtxSession {
}
