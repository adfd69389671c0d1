// MRAID 3.0 runtime, injected at document start by MraidWebView (template filled by
// MraidJavaScriptBuilder). Calls that need the app go to the native bridge as JSON messages
// {action, ...}; open, close, unload and setOrientationProperties are sent one at a time, the next
// after the app answers mraid._internal.nativeCallComplete(). contentError and unsupportedFeature
// get no answer, so they are sent at once. The app pushes state with mraid._internal.update({...})
// and fires ready with mraid._internal.fireReady().
(function () {
  'use strict';
  if (window.mraid) {
    return;
  }

  var BRIDGE_NAME = '{{BRIDGE_NAME}}';
  var PLACEMENT_TYPE = '{{PLACEMENT_TYPE}}';
  var VERSION = '3.0';

  if ({{EXPOSE_MRAID_ENV}}) {
    window.MRAID_ENV = {
      version: VERSION,
      sdk: 'CloudX',
      sdkVersion: '{{SDK_VERSION}}',
      ifa: '{{IFA}}',
      limitAdTracking: {{LIMIT_AD_TRACKING}}
    };
  }

  var EVENTS = ['ready', 'error', 'stateChange', 'viewableChange', 'sizeChange', 'exposureChange', 'audioVolumeChange'];
  var ORIENTATIONS = ['portrait', 'landscape', 'none'];

  var listeners = {};
  var state = 'loading';
  var ready = false;
  var viewable = false;
  var screenSize = { width: 0, height: 0 };
  var maxSize = { width: 0, height: 0 };
  var currentPosition = { x: 0, y: 0, width: 0, height: 0 };
  var defaultPosition = { x: 0, y: 0, width: 0, height: 0 };
  var exposure = null;
  var audioVolume = null;
  var expandProperties = { width: -1, height: -1, useCustomClose: false, isModal: true };
  var orientationProperties = { allowOrientationChange: true, forceOrientation: 'none' };
  var resizeProperties = null;

  var queue = [];
  var awaitingNative = false;

  function copy(object) {
    if (object === null || typeof object !== 'object') {
      return object;
    }
    var result = {};
    for (var key in object) {
      if (Object.prototype.hasOwnProperty.call(object, key)) {
        result[key] = object[key];
      }
    }
    return result;
  }

  function fire(event, args) {
    var registered = (listeners[event] || []).slice();
    for (var i = 0; i < registered.length; i++) {
      try {
        registered[i].apply(window, args || []);
      } catch (e) {
        if (window.console) {
          window.console.error('MRAID ' + event + ' listener failed: ' + e);
        }
      }
    }
  }

  function fireError(message, action) {
    fire('error', [message, action]);
  }

  function send(message) {
    var bridge = window[BRIDGE_NAME];
    if (!bridge || typeof bridge.postMessage !== 'function') {
      fireError('MRAID bridge unavailable', message.action);
      return false;
    }
    bridge.postMessage(JSON.stringify(message));
    return true;
  }

  function flush() {
    while (!awaitingNative && queue.length > 0) {
      awaitingNative = send(queue.shift());
    }
  }

  // Calls the app answers with nativeCallComplete.
  function call(message) {
    queue.push(message);
    flush();
  }

  // Reports a feature this container does not offer, as the bridge expects it.
  function unsupported(feature) {
    send({ action: 'unsupportedFeature', feature: feature });
    fireError(feature + ' is not supported', feature);
  }

  function sameSize(a, b) {
    return a.width === b.width && a.height === b.height;
  }

  // Images, sources and media that fail to load are reported; the ad decides nothing from them.
  function mediaTypeOf(element) {
    var tag = (element.tagName || '').toLowerCase();
    if (tag === 'img') {
      return 'image';
    }
    if (tag === 'video' || tag === 'audio') {
      return tag;
    }
    if (tag === 'source') {
      var parent = (element.parentNode && element.parentNode.tagName || '').toLowerCase();
      return (parent === 'picture' ? 'image' : parent || 'media') + '-source';
    }
    return null;
  }

  window.addEventListener('error', function (event) {
    var target = event.target;
    if (!target || target === window) {
      return;
    }
    var mediaType = mediaTypeOf(target);
    if (!mediaType) {
      return;
    }
    send({
      action: 'contentError',
      mediaType: mediaType,
      src: String(target.currentSrc || target.src || '(unknown)'),
      error: 'Failed to load'
    });
  }, true);

  var mraid = {
    getVersion: function () {
      return VERSION;
    },

    addEventListener: function (event, listener) {
      if (EVENTS.indexOf(event) < 0 || typeof listener !== 'function') {
        fireError('Invalid event or listener: ' + event, 'addEventListener');
        return;
      }
      var registered = listeners[event] || (listeners[event] = []);
      if (registered.indexOf(listener) < 0) {
        registered.push(listener);
      }
    },

    removeEventListener: function (event, listener) {
      var registered = listeners[event];
      if (!registered) {
        return;
      }
      if (listener === undefined) {
        delete listeners[event];
        return;
      }
      var index = registered.indexOf(listener);
      if (index >= 0) {
        registered.splice(index, 1);
      }
    },

    getState: function () {
      return state;
    },

    getPlacementType: function () {
      return PLACEMENT_TYPE;
    },

    isViewable: function () {
      return viewable;
    },

    open: function (url) {
      if (typeof url !== 'string' || url.length === 0) {
        fireError('open requires a URL', 'open');
        return;
      }
      call({ action: 'open', url: url });
    },

    close: function () {
      call({ action: 'close' });
    },

    unload: function () {
      call({ action: 'unload' });
    },

    expand: function () {
      unsupported('expand');
    },

    resize: function () {
      unsupported('resize');
    },

    useCustomClose: function () {
      unsupported('useCustomClose');
    },

    getExpandProperties: function () {
      return copy(expandProperties);
    },

    setExpandProperties: function (properties) {
      if (!properties || typeof properties !== 'object') {
        fireError('Invalid expand properties', 'setExpandProperties');
        return;
      }
      if (properties.useCustomClose === true) {
        unsupported('useCustomClose');
      }
      expandProperties = {
        width: typeof properties.width === 'number' ? properties.width : expandProperties.width,
        height: typeof properties.height === 'number' ? properties.height : expandProperties.height,
        useCustomClose: false,
        isModal: true
      };
    },

    getOrientationProperties: function () {
      return copy(orientationProperties);
    },

    setOrientationProperties: function (properties) {
      if (!properties || typeof properties !== 'object') {
        fireError('Invalid orientation properties', 'setOrientationProperties');
        return;
      }
      var allow = typeof properties.allowOrientationChange === 'boolean'
        ? properties.allowOrientationChange
        : orientationProperties.allowOrientationChange;
      var force = ORIENTATIONS.indexOf(properties.forceOrientation) >= 0
        ? properties.forceOrientation
        : orientationProperties.forceOrientation;
      orientationProperties = { allowOrientationChange: allow, forceOrientation: force };
      call({ action: 'setOrientationProperties', allowOrientationChange: allow, forceOrientation: force });
    },

    getResizeProperties: function () {
      return copy(resizeProperties);
    },

    setResizeProperties: function (properties) {
      resizeProperties = copy(properties);
    },

    getCurrentPosition: function () {
      return copy(currentPosition);
    },

    getDefaultPosition: function () {
      return copy(defaultPosition);
    },

    getMaxSize: function () {
      return copy(maxSize);
    },

    getScreenSize: function () {
      return copy(screenSize);
    },

    getCurrentAppOrientation: function () {
      return {
        orientation: screenSize.width > screenSize.height ? 'landscape' : 'portrait',
        locked: !orientationProperties.allowOrientationChange
      };
    },

    getLocation: function () {
      return -1;
    },

    supports: function (feature) {
      return feature === 'inlineVideo';
    },

    playVideo: function (url) {
      mraid.open(url);
    },

    storePicture: function () {
      fireError('storePicture is not supported', 'storePicture');
    },

    createCalendarEvent: function () {
      fireError('createCalendarEvent is not supported', 'createCalendarEvent');
    },

    _internal: {
      nativeCallComplete: function () {
        awaitingNative = false;
        flush();
      },

      fireReady: function () {
        if (ready) {
          return;
        }
        ready = true;
        fire('ready');
      },

      fireError: function (message, action) {
        fireError(message, action);
      },

      // Applies what the app reports and fires the matching events for changes.
      update: function (values) {
        if (values.screenSize) {
          screenSize = { width: values.screenSize.width, height: values.screenSize.height };
        }
        if (values.maxSize) {
          maxSize = { width: values.maxSize.width, height: values.maxSize.height };
        }
        if (values.defaultPosition) {
          defaultPosition = copy(values.defaultPosition);
        }
        if (values.currentPosition) {
          var previous = currentPosition;
          currentPosition = copy(values.currentPosition);
          if (state !== 'loading' && !sameSize(previous, currentPosition)) {
            fire('sizeChange', [currentPosition.width, currentPosition.height]);
          }
        }
        if (typeof values.state === 'string' && values.state !== state) {
          var wasLoading = state === 'loading';
          state = values.state;
          if (!wasLoading) {
            fire('stateChange', [state]);
          }
        }
        if (typeof values.viewable === 'boolean' && values.viewable !== viewable) {
          viewable = values.viewable;
          fire('viewableChange', [viewable]);
        }
        if (values.exposure) {
          exposure = values.exposure;
          fire('exposureChange', [exposure.exposedPercentage, exposure.visibleRectangle, null]);
        }
        if (typeof values.audioVolume === 'number' && values.audioVolume !== audioVolume) {
          audioVolume = values.audioVolume;
          fire('audioVolumeChange', [audioVolume]);
        }
      }
    }
  };

  window.mraid = mraid;
})();
