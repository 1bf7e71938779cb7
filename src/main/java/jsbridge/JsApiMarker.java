/*
 * Empty marker interface with no members, so implementing it adds no methods.
 */
package jsbridge;

public interface JsApiMarker {
}
