package prinerel.sdk.aasads.external;

/**
 * A viewability vendor of an ad; no vendor is known to this SDK yet.
 */
public class AASViewabilityVendor {
}
