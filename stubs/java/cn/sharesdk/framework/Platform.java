// Stand-in for ShareSDK (cn.sharesdk): a share platform, named only as a type by the app.
package cn.sharesdk.framework;

public class Platform {
}
