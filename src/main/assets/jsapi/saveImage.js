// Injected after the bridge script on every page (jsbridge.SaveImageScript). The app offers no
// image saving of its own, so this script adds nothing to the page.
