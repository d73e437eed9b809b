/*
 * Page script of the EPUB engine (R.raw.core). Scripts.buildHtml puts it into the <head> of every
 * content document, after replacing the #name# placeholders below with the view size and the
 * reading settings. Four kinds of web view load it (#webViewType#):
 *   reflowable   - a page view: the document is laid out in columns, one column per screen page,
 *                  and the content size goes to JSInterface.getContentSize;
 *   prepaginated - a fixed-layout page view: the publisher's layout is kept;
 *   pagination   - the hidden web view that counts the pages of each spine item;
 *   search       - the hidden web view that searches the spine items (window.core.search).
 * window.core holds the layout and search calls, window.domwalker the glyph and highlight calls
 * (Scripts.window.core / Scripts.window.domwalker build the calls). Results go back through the
 * JSInterface object, whose methods take strings only.
 * The older engine (biz.valnonix.epub3reader) injects this same script as R.raw.before, with its own
 * placeholder names, followed by R.raw.domwalker, which adds the functions that engine calls.
 * Units: the view sizes arrive in device pixels; the page works in CSS pixels; a device pixel is
 * devicePixelRatio CSS pixels, which is the zoom the Java side gets with every content size.
 */
(function () {
    if (window.core) {
        return;
    }

    function toNumber(value, fallback) {
        var number = parseFloat(String(value).replace(',', '.'));
        return isNaN(number) ? fallback : number;
    }

    // The first value whose placeholder was filled in.
    function filled(value, otherValue) {
        return value.charAt(0) !== '#' ? value : otherValue.charAt(0) !== '#' ? otherValue : '';
    }

    var config = {
        spineIndex: toNumber('#spineIndex#', 0),
        width: toNumber('#width#', 0),
        height: toNumber('#height#', 0),
        fontFamily: '#fontFamily#',
        fontSize: toNumber('#fontSize#', 100),
        webViewType: filled('#webViewType#', '#webviewType#'),
        fontColor: '#fontColor#',
        fontBgColor: '#fontBgColor#',
        padding: toNumber('#padding#', 0),
        lineHeight: toNumber('#lineHeight#', null)
    };

    var STYLE_ID = 'core-js-style';
    var END_MARKER_ID = 'core-js-end';
    var NO_FONT = '[null]';
    var searchInterrupted = false;
    var textNodeCache = null;

    // ------------------------------------------------------------------ bridge

    function call(name) {
        var bridge = window.JSInterface;
        if (!bridge || typeof bridge[name] !== 'function') {
            return undefined;
        }
        var args = [];
        for (var i = 1; i < arguments.length; i++) {
            args.push(arguments[i] === null || arguments[i] === undefined ? null : String(arguments[i]));
        }
        return bridge[name].apply(bridge, args);
    }

    function log(text) {
        call('message', text);
    }

    // ------------------------------------------------------------------ geometry

    function ratio() {
        return window.devicePixelRatio || 1;
    }

    function isPaged() {
        return config.webViewType !== 'prepaginated';
    }

    // Width and height of one screen page in CSS pixels.
    function pageWidth() {
        var width = config.width > 0 ? config.width / ratio() : window.innerWidth;
        return Math.max(1, width);
    }

    function pageHeight() {
        var height = config.height > 0 ? config.height / ratio() : window.innerHeight;
        return Math.max(1, height);
    }

    function padding() {
        var limit = Math.floor(Math.min(pageWidth(), pageHeight()) / 4);
        return Math.max(0, Math.min(config.padding, limit));
    }

    // Number of screen pages the laid-out document takes: the column that holds the end marker.
    function pageCount() {
        var marker = document.getElementById(END_MARKER_ID);
        if (!marker) {
            return 1;
        }
        var rect = marker.getBoundingClientRect();
        return Math.max(1, Math.floor((rect.left + window.pageXOffset) / pageWidth()) + 1);
    }

    function contentWidth() {
        if (!isPaged()) {
            return Math.max(document.documentElement.scrollWidth, document.body ? document.body.scrollWidth : 0);
        }
        return pageCount() * pageWidth();
    }

    function contentHeight() {
        if (!isPaged()) {
            return Math.max(document.documentElement.scrollHeight, document.body ? document.body.scrollHeight : 0);
        }
        return pageHeight();
    }

    function extend(target, members) {
        for (var name in members) {
            if (members.hasOwnProperty(name)) {
                target[name] = members[name];
            }
        }
        return target;
    }

    function intersects(rect, left, top, right, bottom) {
        return rect.right > left && rect.left < right && rect.bottom > top && rect.top < bottom;
    }

    // ------------------------------------------------------------------ style

    function cssColor(value) {
        return /^#?[0-9a-fA-F]{6,8}$/.test(value) ? (value.charAt(0) === '#' ? value : '#' + value) : value;
    }

    function buildStyle() {
        if (!isPaged()) {
            return '';
        }
        var width = pageWidth();
        var height = pageHeight();
        var pad = padding();
        var columnWidth = Math.max(1, width - 2 * pad);
        var css = [];
        css.push('html{margin:0 !important;padding:0 !important;width:' + width + 'px !important;height:' +
            height + 'px !important;overflow:visible !important;font-size:' + config.fontSize + '% !important;' +
            '-webkit-text-size-adjust:none;}');
        css.push('body{box-sizing:border-box !important;margin:0 !important;width:' + width + 'px !important;height:' +
            height + 'px !important;max-width:none !important;padding:' + pad + 'px !important;' +
            'overflow:visible !important;-webkit-column-width:' + columnWidth + 'px;column-width:' +
            columnWidth + 'px;-webkit-column-gap:' + (2 * pad) + 'px;column-gap:' + (2 * pad) + 'px;' +
            'column-fill:auto;word-wrap:break-word;}');
        css.push('img,svg,video,audio,object,embed,table{max-width:' + columnWidth + 'px !important;}');
        css.push('img,svg,video{max-height:' + Math.max(1, height - 2 * pad) + 'px !important;' +
            'object-fit:contain;box-sizing:border-box;}');
        css.push('#' + END_MARKER_ID + '{display:block;height:0;margin:0;padding:0;border:0;}');
        if (config.lineHeight !== null) {
            css.push('body,body *{line-height:' + config.lineHeight + ' !important;}');
        }
        if (config.fontFamily && config.fontFamily !== NO_FONT) {
            css.push('body,body *{font-family:' + config.fontFamily + ' !important;}');
        }
        if (config.fontColor) {
            css.push('html,body{color:' + cssColor(config.fontColor) + ' !important;}');
            css.push('body *{color:inherit !important;}');
        }
        if (config.fontBgColor) {
            css.push('html,body{background-color:' + cssColor(config.fontBgColor) + ' !important;}');
            css.push('body *{background-color:transparent !important;}');
        }
        return css.join('\n');
    }

    function applyStyle() {
        var head = document.head || document.getElementsByTagName('head')[0] || document.documentElement;
        var style = document.getElementById(STYLE_ID);
        if (!style) {
            style = document.createElement('style');
            style.id = STYLE_ID;
            head.appendChild(style);
        }
        style.textContent = buildStyle();
        if (document.body && isPaged() && !document.getElementById(END_MARKER_ID)) {
            var marker = document.createElement('div');
            marker.id = END_MARKER_ID;
            document.body.appendChild(marker);
        }
    }

    // Tells the Java side how large the laid-out document is. A page view takes the width as a
    // whole number of screen pages; the paginator also needs the spine index.
    function reportContentSize() {
        if (config.webViewType === 'search') {
            return;
        }
        var first = config.webViewType === 'pagination' ? config.spineIndex : padding();
        call('getContentSize', first, contentWidth(), contentHeight(), ratio());
    }

    function reportLater() {
        // Let the engine lay out the new style first.
        setTimeout(function () {
            window.core.reportContentSize();
        }, 50);
    }

    function relayout() {
        applyStyle();
        reportLater();
    }

    // ------------------------------------------------------------------ text nodes

    function isSkipped(node) {
        for (var parent = node.parentNode; parent && parent !== document.body; parent = parent.parentNode) {
            var name = parent.nodeName.toLowerCase();
            if (name === 'script' || name === 'style' || name === 'noscript') {
                return true;
            }
        }
        return false;
    }

    // Every text node of the body in document order. Its index is the "line" of a glyph and the
    // character index inside it is the "offset"; stored highlights keep both.
    function textNodes() {
        if (textNodeCache) {
            return textNodeCache;
        }
        var list = [];
        if (document.body) {
            var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
            for (var node = walker.nextNode(); node; node = walker.nextNode()) {
                if (!isSkipped(node)) {
                    list.push(node);
                }
            }
        }
        textNodeCache = list;
        return list;
    }

    function glyphRect(node, offset) {
        var range = document.createRange();
        range.setStart(node, offset);
        range.setEnd(node, offset + 1);
        var rects = range.getClientRects();
        for (var i = 0; i < rects.length; i++) {
            if (rects[i].width > 0 || rects[i].height > 0) {
                return rects[i];
            }
        }
        var box = range.getBoundingClientRect();
        return box.width > 0 || box.height > 0 ? box : null;
    }

    function clamp(value, min, max) {
        return Math.max(min, Math.min(max, value));
    }

    // Client rects of the text from (startLine, startOffset) to (endLine, endOffset), both ends
    // included, one range per text node so that whole element boxes are never reported.
    function rangeRects(startLine, startOffset, endLine, endOffset) {
        var nodes = textNodes();
        var result = [];
        if (!nodes.length) {
            return result;
        }
        if (startLine > endLine || (startLine === endLine && startOffset > endOffset)) {
            var line = startLine, offset = startOffset;
            startLine = endLine; startOffset = endOffset;
            endLine = line; endOffset = offset;
        }
        startLine = clamp(startLine, 0, nodes.length - 1);
        endLine = clamp(endLine, 0, nodes.length - 1);
        for (var index = startLine; index <= endLine; index++) {
            var node = nodes[index];
            var from = index === startLine ? clamp(startOffset, 0, node.length) : 0;
            var to = index === endLine ? clamp(endOffset + 1, 0, node.length) : node.length;
            if (to <= from) {
                continue;
            }
            var range = document.createRange();
            range.setStart(node, from);
            range.setEnd(node, to);
            var rects = range.getClientRects();
            for (var i = 0; i < rects.length; i++) {
                if (rects[i].width > 0 && rects[i].height > 0) {
                    result.push(rects[i]);
                }
            }
        }
        return result;
    }

    function joinRects(rects) {
        var parts = [];
        for (var i = 0; i < rects.length; i++) {
            var r = rects[i];
            parts.push([r.left, r.top, r.right, r.bottom].join(','));
        }
        return parts.join('@');
    }

    // ------------------------------------------------------------------ window.domwalker

    // Also callable as a function, domwalker(x, y, width, height), the way the older engine calls it.
    var domwalker = function (x, y, width, height) {
        return domwalker.invoke(x, y, width, height);
    };

    extend(domwalker, {
        /**
         * Reports every glyph inside the area (x, y, width, height), given in device pixels of the
         * page view, as "left,top,right,bottom,charCode,line,offset" records joined by "@", in CSS
         * pixels.
         */
        invoke: function (x, y, width, height) {
            var r = ratio();
            var left = x / r, top = y / r, right = (x + width) / r, bottom = (y + height) / r;
            var nodes = textNodes();
            var records = [];
            call('clearCharRectList');
            for (var line = 0; line < nodes.length; line++) {
                var node = nodes[line];
                var whole = document.createRange();
                whole.selectNodeContents(node);
                var box = whole.getBoundingClientRect();
                if (!intersects(box, left, top, right, bottom)) {
                    continue;
                }
                for (var offset = 0; offset < node.length; offset++) {
                    var rect = glyphRect(node, offset);
                    if (rect && intersects(rect, left, top, right, bottom)) {
                        records.push([Math.round(rect.left), Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom),
                            node.data.charCodeAt(offset), line, offset].join(','));
                    }
                }
            }
            call('doneDomwalker', records.join('@'));
            return records.length;
        },

        /**
         * Walks the screen page that holds the point (x, y), in device pixels.
         */
        point: function (x, y) {
            var r = ratio();
            var pageLeft = Math.floor(x / r / pageWidth()) * pageWidth();
            return domwalker.invoke(pageLeft * r, 0, pageWidth() * r, pageHeight() * r);
        },

        getHighlightRangesRects: function (startLine, startOffset, endLine, endOffset) {
            var rects = rangeRects(startLine, startOffset, endLine, endOffset);
            if (rects.length) {
                call('doneHighlightRangeRect', joinRects(rects));
            }
            return rects.length;
        },

        getSelectionRangesRects: function (startLine, startOffset, endLine, endOffset) {
            call('clearSelectionRangeRectList');
            var rects = rangeRects(startLine, startOffset, endLine, endOffset);
            call('doneSelectionRangeRect', joinRects(rects));
            return rects.length;
        },

        getHighlightStartRect: function (line, offset) {
            var nodes = textNodes();
            if (line < 0 || line >= nodes.length) {
                return false;
            }
            var node = nodes[line];
            var rect = null;
            for (var i = clamp(offset, 0, node.length); i < node.length && !rect; i++) {
                rect = glyphRect(node, i);
            }
            if (!rect) {
                var range = document.createRange();
                range.selectNodeContents(node);
                rect = range.getBoundingClientRect();
            }
            call('doneHighlightStartRect', joinRects([rect]));
            return true;
        }
    });

    // ------------------------------------------------------------------ search

    function escapeHtml(text) {
        return text.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;');
    }

    function collapse(text) {
        return text.replace(/\s+/g, ' ');
    }

    // Position of the character at index inside the text of the nodes joined together.
    function locate(starts, nodes, index) {
        var low = 0, high = starts.length - 1;
        while (low < high) {
            var middle = (low + high + 1) >> 1;
            if (starts[middle] <= index) {
                low = middle;
            } else {
                high = middle - 1;
            }
        }
        return {line: low, offset: index - starts[low], node: nodes[low]};
    }

    function search(query, maxResults, surround) {
        if (searchInterrupted) {
            return 0;
        }
        call('logClear');
        var nodes = textNodes();
        var starts = [];
        var text = '';
        for (var i = 0; i < nodes.length; i++) {
            starts.push(text.length);
            text += nodes[i].data;
        }
        var needle = String(query || '').toLowerCase();
        var haystack = text.toLowerCase();
        var found = 0;
        var spineWidth = contentWidth() * ratio();
        var r = ratio();
        var from = 0;
        while (needle.length && found < maxResults && !searchInterrupted) {
            var index = haystack.indexOf(needle, from);
            if (index < 0) {
                break;
            }
            from = index + needle.length;
            var start = locate(starts, nodes, index);
            var end = locate(starts, nodes, index + needle.length - 1);
            var rects = rangeRects(start.line, start.offset, end.line, end.offset);
            if (!rects.length) {
                continue;
            }
            var before = collapse(text.substring(Math.max(0, index - surround), index));
            var match = collapse(text.substring(index, index + needle.length));
            var after = collapse(text.substring(index + needle.length, index + needle.length + surround));
            call('addText', escapeHtml(before) + '<b>' + escapeHtml(match) + '</b>' + escapeHtml(after));
            call('addSpineWidth', spineWidth);
            for (var k = 0; k < rects.length; k++) {
                call('addRect', (rects[k].left + window.pageXOffset) * r, (rects[k].top + window.pageYOffset) * r,
                    (rects[k].right + window.pageXOffset) * r, (rects[k].bottom + window.pageYOffset) * r);
            }
            call('append');
            found++;
        }
        call('logAdd', 'spine ' + config.spineIndex + ': ' + found);
        if (!searchInterrupted) {
            call('finish');
        }
        return found;
    }

    // ------------------------------------------------------------------ window.core

    var core = {
        config: config,

        /**
         * Reports the position of the element with the given id (or name, or CSS selector) as a
         * fraction of the spine's width.
         */
        elementPosition: function (selector) {
            var element = document.getElementById(selector) || document.getElementsByName(selector)[0];
            if (!element) {
                try {
                    element = document.querySelector(selector);
                } catch (e) {
                    element = null;
                }
            }
            var progress = 0;
            if (element) {
                var rect = element.getBoundingClientRect();
                if (rect.width === 0 && rect.height === 0 && element.firstChild) {
                    var range = document.createRange();
                    range.selectNodeContents(element);
                    rect = range.getBoundingClientRect();
                }
                progress = clamp((rect.left + window.pageXOffset) / contentWidth(), 0, 1);
            } else {
                log('elementPosition(): no element ' + selector);
            }
            call('gotoProgressInSpine', progress, selector);
            return progress;
        },

        fontSet: function (color, backgroundColor) {
            config.fontColor = color;
            config.fontBgColor = backgroundColor;
            applyStyle();
        },

        fontSizeSetRefresh: function (percentage) {
            config.fontSize = toNumber(percentage, config.fontSize);
            relayout();
        },

        fontFamilySetRefresh: function (fontFamily) {
            config.fontFamily = fontFamily;
            relayout();
        },

        lineHeightSetRefresh: function (factor) {
            config.lineHeight = toNumber(factor, config.lineHeight);
            relayout();
        },

        paddingSetRefresh: function (value) {
            config.padding = toNumber(value, config.padding);
            relayout();
        },

        search: search,

        interruptSearch: function () {
            searchInterrupted = true;
        },

        pageCount: pageCount,

        contentSize: function () {
            return {width: contentWidth(), height: contentHeight(), ratio: ratio()};
        },

        reportContentSize: reportContentSize,

        // Calls a JSInterface method with the arguments as strings; R.raw.domwalker uses it too.
        call: call
    };

    window.core = core;
    window.domwalker = domwalker;

    // ------------------------------------------------------------------ start

    function hookVideos() {
        var videos = document.getElementsByTagName('video');
        for (var i = 0; i < videos.length; i++) {
            videos[i].addEventListener('play', function (event) {
                var video = event.target;
                video.pause();
                call('videoPlay', video.currentSrc || video.src, video.currentTime);
            });
        }
    }

    function onReady() {
        if (isPaged()) {
            applyStyle();
        }
        hookVideos();
    }

    function onLoad() {
        reportLater();
        if (document.fonts && document.fonts.ready && config.webViewType !== 'pagination' && config.webViewType !== 'hidden') {
            document.fonts.ready.then(reportLater);
        }
    }

    // The Java side moves between pages itself, so the document must stay at its origin.
    window.addEventListener('scroll', function () {
        if (window.pageXOffset !== 0 || window.pageYOffset !== 0) {
            call('moveTo', window.pageXOffset, window.pageYOffset);
            window.scrollTo(0, 0);
        }
    });

    if (document.readyState === 'loading') {
        document.addEventListener('DOMContentLoaded', onReady);
    } else {
        onReady();
    }
    if (document.readyState === 'complete') {
        onLoad();
    } else {
        window.addEventListener('load', onLoad);
    }
})();
