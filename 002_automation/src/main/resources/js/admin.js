// Admin page of the IUM automation: loads the stored group pair (and IUM's own pair as the
// suggestion), saves it and shows the field errors the REST resource answers.
(function () {
    var contextPath = window.location.pathname.replace(/\/plugins\/servlet\/.*$/, '');
    var url = contextPath + '/rest/ium-automation/1.0/groups';

    function el(id) {
        return document.getElementById(id);
    }

    function request(method, path, body) {
        return fetch(url + path, {
            method: method,
            credentials: 'same-origin',
            headers: {'Content-Type': 'application/json', 'Accept': 'application/json'},
            body: body ? JSON.stringify(body) : undefined
        }).then(function (resp) {
            return resp.json().catch(function () {
                return {};
            }).then(function (data) {
                return {ok: resp.ok, status: resp.status, data: data};
            });
        });
    }

    function show(result) {
        var errors = (result.data && result.data.errors) || {};
        el('ium-source-group-error').textContent = errors.sourceGroup || '';
        el('ium-target-group-error').textContent = errors.targetGroup || '';
        var message = '';
        if (result.ok) {
            message = 'Saved.';
        } else if (result.data && result.data.message) {
            message = result.data.message;
        } else if (errors['body.missing']) {
            message = errors['body.missing'];
        } else if (!result.data || !result.data.errors) {
            message = 'Error ' + result.status;
        }
        el('ium-message').textContent = message;
    }

    function fill(dto) {
        el('ium-source-group').value = dto.sourceGroup || '';
        el('ium-target-group').value = dto.targetGroup || '';
    }

    function load() {
        Promise.all([request('GET', ''), request('GET', '/ium')]).then(function (results) {
            var stored = results[0], suggestion = results[1];
            if (!stored.ok) {
                show(stored);
                return;
            }
            fill(stored.data);
            if (suggestion.ok && suggestion.data.configured) {
                el('ium-suggestion').textContent = 'IUM settings: User Group ' + suggestion.data.sourceGroup
                    + ', Access Group ' + suggestion.data.targetGroup + '.';
                if (!stored.data.configured) {
                    fill(suggestion.data);
                }
            }
        });
    }

    function save(event) {
        event.preventDefault();
        request('PUT', '', {
            sourceGroup: el('ium-source-group').value,
            targetGroup: el('ium-target-group').value
        }).then(function (result) {
            show(result);
            if (result.ok) {
                fill(result.data);
            }
        });
    }

    function start() {
        el('ium-groups-form').addEventListener('submit', save);
        load();
    }

    if (document.readyState === 'loading') {
        document.addEventListener('DOMContentLoaded', start);
    } else {
        start();
    }
})();
