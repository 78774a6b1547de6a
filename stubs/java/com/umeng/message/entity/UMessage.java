// Stand-in for Umeng push (com.umeng.message): one pushed message.
package com.umeng.message.entity;

public class UMessage {
}
