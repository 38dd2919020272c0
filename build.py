#!/usr/bin/env python3
"""Build + test an Android/Compose app with plain Maven + Robolectric (no Gradle, no SDK).
Usage: python3 build.py [extra mvn args...]   (default goal: test)
       python3 build.py start                  (only the AppStartTest test; prints the screenshot path)"""
import hashlib, json, os, re, socket, subprocess, sys, zipfile, shutil, time

ROOT = os.path.dirname(os.path.abspath(__file__)); os.chdir(ROOT)
M2 = os.path.expanduser('~/.m2/repository')
A = os.path.join(ROOT, 'target', 'android')          # everything generated lives here
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = 'src/main/AndroidManifest.xml'
HOSTS = ['api.dev.example', 'api.dev.app-updates.example', 'api.service.example']
ADDR = os.environ.get('PRIVETOR_ADDR', '127.0.0.1')   # loopback address the stand-in listens on
t0 = time.time()

def log(*a): print(f'[build {time.time()-t0:6.1f}s]', *a, flush=True)
def run(cmd, **kw):
    r = subprocess.run(cmd, capture_output=True, text=True, **kw)
    return r.returncode, r.stdout + r.stderr

# 0. host tools ---------------------------------------------------------------------------
if not (shutil.which('aapt') and os.path.exists(FRAMEWORK) and shutil.which('openssl')):
    log('installing aapt + android-framework-res + openssl (apt)')
    subprocess.run(['apt-get', 'update', '-qq'], check=True)
    subprocess.run(['apt-get', 'install', '-y', '-qq', 'aapt', 'android-framework-res', 'openssl'], check=True)

os.makedirs(A, exist_ok=True)
AAR_JAR = os.path.join(A, 'aar-classes.jar')
if not os.path.exists(AAR_JAR):                      # system-scope path must exist while resolving
    zipfile.ZipFile(AAR_JAR, 'w').close()

def art_dir(g, a, v): return os.path.join(M2, *g.split('.'), a, v)

# 1. resolve; give every AAR a "twin" <a>-<v>.jar (its classes.jar) so Gradle POMs resolve ----
TREE = os.path.join(A, 'tree.txt')
for it in range(40):
    rc, out = run(['mvn', '-B', '-q', 'dependency:tree', '-DoutputFile=' + TREE])
    if rc == 0: break
    if 'Could not resolve version conflict' in out:
        sys.exit('version conflict (add a dependencyManagement pin for jar AND <type>aar</type>):\n'
                 + re.search(r'Could not resolve version conflict.*', out).group(0))
    err = ' '.join(l for l in out.splitlines() if 'could not be resolved' in l or 'Could not find artifact' in l
                   or 'Failure to find' in l)
    missing = sorted(set(re.findall(r'([\w.\-]+):([\w.\-]+):jar:([\w.\-]+)', err)) - {('app.privetor', 'privetor', '1')})
    if not missing: sys.exit(out[-4000:])
    made = 0
    for g, a, v in missing:
        d = art_dir(g, a, v); aar = os.path.join(d, f'{a}-{v}.aar')
        if not os.path.exists(aar):
            run(['mvn', '-B', '-q', 'dependency:get', f'-Dartifact={g}:{a}:{v}:aar', '-Dtransitive=false'])
        if not os.path.exists(aar):
            log('NOT SERVED as jar nor aar:', f'{g}:{a}:{v}'); continue
        with zipfile.ZipFile(aar) as z:
            data = z.read('classes.jar') if 'classes.jar' in z.namelist() else None
        if data is None:                                # resource-only AAR: empty twin
            zipfile.ZipFile(os.path.join(d, f'{a}-{v}.jar'), 'w').close()
        else:
            open(os.path.join(d, f'{a}-{v}.jar'), 'wb').write(data)
        for f in os.listdir(d):                          # forget the cached "not found"
            if f.endswith('.lastUpdated') and f.startswith(f'{a}-{v}.jar'): os.remove(os.path.join(d, f))
        made += 1
    log(f'resolve pass {it}: {len(missing)} missing jars, {made} twins made')
    if not made: sys.exit(out[-4000:])
else:
    sys.exit('dependency resolution did not converge')

# 2. read the tree: every node whose dir holds an .aar is an Android library -----------------
nodes = []
for line in open(TREE):
    m = re.search(r'([\w.\-]+):([\w.\-]+):(\w+)(?::[\w.\-]+)?:([\w.\-]+):(compile|runtime|provided|test|system)\b', line)
    if not m: continue
    g, a, typ, v = m.group(1), m.group(2), m.group(3), m.group(4)
    if os.path.exists(os.path.join(art_dir(g, a, v), f'{a}-{v}.aar')):
        nodes.append((g, a, typ, v))
# one entry per g:a:v (an AAR can be in the tree both as jar twin and as type aar); aar wins
nodes = sorted({(g, a, v): (g, a, t, v) for g, a, t, v in sorted(nodes, key=lambda n: n[2] == 'aar')}.values())

EX = os.path.join(A, 'aars'); shutil.rmtree(EX, ignore_errors=True); os.makedirs(EX)
resdirs, pkgs, merge = [], [], []
for g, a, typ, v in nodes:
    d = os.path.join(EX, f'{g}_{a}')
    with zipfile.ZipFile(os.path.join(art_dir(g, a, v), f'{a}-{v}.aar')) as z:
        names = z.namelist()
        z.extractall(d, [n for n in names if n.startswith(('res/', 'libs/')) or n in ('AndroidManifest.xml', 'R.txt', 'classes.jar')])
    pkg = re.search(r'package="([^"]+)"', open(os.path.join(d, 'AndroidManifest.xml'), encoding='utf-8').read()).group(1)
    res = os.path.join(d, 'res')
    if os.path.isdir(res) and any(os.scandir(res)): resdirs.append(res)
    rtxt = os.path.join(d, 'R.txt')
    if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0: pkgs.append(pkg)
    # aar-typed nodes never reach the class path: merge their classes; libs/*.jar of every AAR too
    if typ == 'aar' and os.path.exists(os.path.join(d, 'classes.jar')): merge.append(os.path.join(d, 'classes.jar'))
    if os.path.isdir(os.path.join(d, 'libs')):
        merge += [os.path.join(d, 'libs', f) for f in os.listdir(os.path.join(d, 'libs')) if f.endswith('.jar')]
log(f'{len(nodes)} AARs in tree, {len(resdirs)} with res, {len(pkgs)} R packages, {len(merge)} jars to merge')

# 3. one jar with the classes of aar-typed nodes (services files concatenated) -------------------
seen, services = set(), {}
with zipfile.ZipFile(AAR_JAR + '.tmp', 'w', zipfile.ZIP_DEFLATED) as out:
    for j in merge:
        with zipfile.ZipFile(j) as z:
            for n in z.namelist():
                if n.endswith('/') or re.match(r'META-INF/[^/]+\.(SF|RSA|DSA|EC)$|META-INF/MANIFEST\.MF$', n): continue
                if n.startswith('META-INF/services/'):
                    services.setdefault(n, []).append(z.read(n).decode().strip()); continue
                if n in seen: continue
                seen.add(n); out.writestr(n, z.read(n))
    for n, parts in services.items(): out.writestr(n, '\n'.join(parts) + '\n')
os.replace(AAR_JAR + '.tmp', AAR_JAR)

# 4. aapt: fix the two XML forms old aapt rejects, then compile resources + R.java -------------
for d in resdirs:
    for root, _, files in os.walk(d):
        for f in files:
            if not f.endswith('.xml'): continue
            p = os.path.join(root, f); s = open(p, encoding='utf-8').read(); o = s
            s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            s = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', s)
            if s != o: open(p, 'w', encoding='utf-8').write(s)
GEN = os.path.join(A, 'gen'); shutil.rmtree(GEN, ignore_errors=True); os.makedirs(GEN)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', MANIFEST,
       '-S', 'src/main/res'] + sum((['-S', d] for d in resdirs), []) + \
      ['-I', FRAMEWORK, '-J', GEN, '--extra-packages', ':'.join(sorted(set(pkgs))), '-F', os.path.join(A, 'res.ap_')]
rc, out = run(cmd)
if rc: sys.exit('aapt failed:\n' + out[-4000:])
log('aapt ok:', sum(len(fs) for _, _, fs in os.walk(GEN)), 'R.java files')

# 5. test fixtures: hosts file + self-signed cert for HOSTS + truststore; API stand-in on :443 --
open(os.path.join(A, 'hosts'), 'w').write(''.join(f'{ADDR} {h}\n' for h in HOSTS) + '127.0.0.1 localhost\n')
key, crt, ts = (os.path.join(A, f) for f in ('server.key', 'server.pem', 'truststore.p12'))
if not os.path.exists(ts):
    subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-keyout', key, '-out', crt,
                    '-days', '3650', '-subj', f'/CN={HOSTS[0]}',
                    '-addext', 'subjectAltName=' + ','.join('DNS:' + h for h in HOSTS)], check=True, capture_output=True)
    subprocess.run(['keytool', '-importcert', '-noprompt', '-alias', HOSTS[0], '-file', crt, '-keystore', ts,
                    '-storepass', 'changeit', '-storetype', 'PKCS12'], check=True, capture_output=True)
# an update for the stand-in to offer: the compiled resources as the "APK" of version 2.1.53 (89)
apk = os.path.join(A, 'Privetor-2.1.53.apk')
rc, out = run(cmd[:-1] + [apk, '--version-code', '89', '--version-name', '2.1.53', '--replace-version'])
if rc: sys.exit('aapt failed:\n' + out[-4000:])
data = open(apk, 'rb').read()
open(os.path.join(A, 'latest.json'), 'w').write(json.dumps({'versionCode': 89, 'versionName': '2.1.53',
    'sha256': hashlib.sha256(data).hexdigest(), 'bytes': len(data), 'notes': 'Исправления звонков'}))
server = None
if os.path.exists('stubs/server.py'):
    server = subprocess.Popen(['python3', 'stubs/server.py', '--cert', crt, '--key', key, '--port', '443', '--host', ADDR,
                               '--manifest', os.path.join(A, 'latest.json'), '--apk', apk])
    for _ in range(50):                                  # wait until it listens (max ~10 s)
        if server.poll() is not None: sys.exit(f'stubs/server.py exited with {server.returncode}')
        try: socket.create_connection((ADDR, 443), 0.2).close(); break
        except OSError: time.sleep(0.2)
    log('stubs/server.py listening on :443')
else:
    log('WARNING: stubs/server.py missing: no HTTPS API stand-in started')

# 6. maven ---------------------------------------------------------------------------------
START = sys.argv[1:] == ['start']
try:
    goals = (['-q', 'test', '-Dtest=AppStartTest', '-Dsurefire.failIfNoSpecifiedTests=false'] if START
             else sys.argv[1:] or ['test'])
    log('mvn -B', *goals)
    rc = subprocess.run(['mvn', '-B'] + goals).returncode
finally:
    if server: server.terminate(); server.wait()
if START:
    A_REL = os.path.join('target', 'android')
    pngs = [os.path.join(r, f) for r, _, fs in os.walk('target') if not r.startswith(A_REL) for f in fs
            if f.endswith('.png') and os.path.getmtime(os.path.join(r, f)) >= t0]   # written by this run
    log('screenshot:', ', '.join(os.path.abspath(p) for p in pngs) or 'none written')
log('done rc =', rc)
sys.exit(rc)
