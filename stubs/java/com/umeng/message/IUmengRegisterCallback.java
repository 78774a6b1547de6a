// Stand-in for Umeng push (com.umeng.message): the result of registering with the push service.
package com.umeng.message;

public interface IUmengRegisterCallback {
    void onSuccess(String deviceToken);

    void onFailure(String errCode, String errDesc);
}
