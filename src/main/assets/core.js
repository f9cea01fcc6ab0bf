// The page side of the bridge: WvCustom's WebChromeClient.onJsPrompt takes each message.
function sendToServer(o) {
    return prompt(JSON.stringify(o));
}

function setBodyHeight(h) {
    document.body.style.height = h + 'px';
}

function eventRunJS(script) {
    eval(script);
}

function addFromTemplate(t) {
    t.method = 'addfromtemplate';
    return sendToServer(t);
}
