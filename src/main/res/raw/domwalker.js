/*
 * R.raw.domwalker: the part the older engine (biz.valnonix.epub3reader) appends to R.raw.before,
 * which is the core script itself. It adds the global functions that engine calls and reports the
 * content size the way its page views expect: scriptCompleted(), setPixelRatio(ratio), then
 * getContentSize(width, height, ratio).
 */
(function () {
    var core = window.core;
    var walker = window.domwalker;
    if (!core || !walker || core.olderEngine) {
        return;
    }
    core.olderEngine = true;
    var call = core.call;

    core.reportContentSize = function () {
        if (core.config.webViewType === 'search') {
            return;
        }
        var size = core.contentSize();
        call('scriptCompleted');
        call('setPixelRatio', size.ratio);
        call('getContentSize', size.width, size.height, size.ratio);
    };

    window.getHighlightsRects = walker.getHighlightRangesRects;
    window.getHighlightRangesRects = walker.getHighlightRangesRects;
    window.getSelectionRangesRects = walker.getSelectionRangesRects;
    window.getHighlightStartRect = walker.getHighlightStartRect;
})();
