// The page's mraid object: the SDK sets its properties and fires its events through WebViewUtils.
var mraid = (function () {
    var listeners = {}, props = {state: 'loading', placementType: 'inline', viewable: false, supports: {},
        screenSize: {width: 0, height: 0}, maxSize: {width: 0, height: 0},
        defaultPosition: {x: 0, y: 0, width: 0, height: 0}, currentPosition: {x: 0, y: 0, width: 0, height: 0}};
    function fire(event, args) {
        (listeners[event] || []).slice().forEach(function (listener) { listener.apply(null, args); });
    }
    function rect(x, y, width, height) {
        return {x: x, y: y, width: width, height: height};
    }
    return {
        SUPPORTED_FEATURES: {CALENDAR: 'calendar', INLINEVIDEO: 'inlineVideo', SMS: 'sms',
            STOREPICTURE: 'storePicture', TEL: 'tel'},
        getVersion: function () { return '2.0'; },
        addEventListener: function (event, listener) { (listeners[event] = listeners[event] || []).push(listener); },
        removeEventListener: function (event, listener) {
            listeners[event] = (listeners[event] || []).filter(function (l) { return l !== listener; });
        },
        getState: function () { return props.state; },
        getPlacementType: function () { return props.placementType; },
        isViewable: function () { return props.viewable; },
        supports: function (feature) { return !!props.supports[feature]; },
        getScreenSize: function () { return props.screenSize; },
        getMaxSize: function () { return props.maxSize; },
        getDefaultPosition: function () { return props.defaultPosition; },
        getCurrentPosition: function () { return props.currentPosition; },
        open: function (url) { window.location.href = url; },
        close: function () { window.location.href = 'mraid://close'; },
        setPlacementType: function (type) { props.placementType = type; },
        setSupports: function (feature, supported) { props.supports[feature] = supported; },
        setScreenSize: function (width, height) { props.screenSize = {width: width, height: height}; },
        setMaxSize: function (width, height) { props.maxSize = {width: width, height: height}; },
        setDefaultPosition: function (x, y, width, height) { props.defaultPosition = rect(x, y, width, height); },
        setCurrentPosition: function (x, y, width, height) {
            props.currentPosition = rect(x, y, width, height);
            fire('sizeChange', [width, height]);
        },
        fireReadyEvent: function () { fire('ready', []); },
        fireStateChangeEvent: function (state) { props.state = state; fire('stateChange', [state]); },
        fireViewableChangeEvent: function (viewable) { props.viewable = viewable; fire('viewableChange', [viewable]); }
    };
})();
