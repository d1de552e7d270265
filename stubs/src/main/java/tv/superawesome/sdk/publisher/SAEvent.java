/* Stand-in for the SuperAwesome SDK's SAEvent: the ad events sent to SAInterface (only what the provider calls). */
package tv.superawesome.sdk.publisher;

public enum SAEvent {
    adLoaded,
    adAlreadyLoaded,
    adEmpty,
    adFailedToLoad,
    adShown,
    adFailedToShow,
    adClicked,
    adEnded,
    adClosed
}
