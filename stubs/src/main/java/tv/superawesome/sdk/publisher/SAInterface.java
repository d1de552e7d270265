/* Stand-in for the SuperAwesome SDK's SAInterface: the ad event listener (only what the provider calls). */
package tv.superawesome.sdk.publisher;

public interface SAInterface {
    void onEvent(int placementId, SAEvent event);
}
