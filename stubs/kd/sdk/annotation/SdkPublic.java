// Stand-in for the platform SDK's marker of public API.
package kd.sdk.annotation;

public @interface SdkPublic {
}
