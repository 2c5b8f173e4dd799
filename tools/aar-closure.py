#!/usr/bin/env python3
"""Compute a flat, Gradle-like (highest version wins) dependency closure for AndroidX
roots, reading POMs from the local Maven repo and fetching missing POMs with mvn.
Prints <dependency> entries (type aar / jar) with exclusions *:* for pasting into pom.xml.
usage: aar-closure.py g:a:v [g:a:v ...]   (pins: PIN=g:a:v,g:a:v env var)"""
import os, sys, re, subprocess, tempfile
import xml.etree.ElementTree as ET
REPO = os.path.expanduser(os.environ.get('M2', '~/.m2/repository'))
NS = {'m': 'http://maven.apache.org/POM/4.0.0'}
# provided by the build itself (kotlin 2.2.20 stdlib) or pure metadata / test-only
SKIP = re.compile(r'^org\.jetbrains\.kotlin:(kotlin-stdlib.*|kotlin-test.*|kotlin-reflect)$')
# AndroidX groups whose artifacts must share one version (Gradle constraints that POMs lack)
ALIGN = re.compile(r'^androidx\.(compose\.(ui|runtime|foundation|animation|material)|lifecycle|navigation|room|work|activity|savedstate|sqlite)$')

def vkey(v):
    parts = re.split(r'[.\-]', v)
    out = []
    for p in parts:
        if p.isdigit(): out.append((2, int(p), ''))
        else: out.append((1 if p in ('alpha','beta','rc') or re.match(r'(alpha|beta|rc)\d*', p) else 3, 0, p))
    return out

def pom_path(g, a, v):
    return os.path.join(REPO, *g.split('.'), a, v, f'{a}-{v}.pom')

def fetch(gavs):
    gavs = [x for x in gavs if not os.path.exists(pom_path(*x))]
    if not gavs: return
    deps = ''.join(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>pom</type>'
                   f'<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
                   for g, a, v in gavs)
    d = tempfile.mkdtemp()
    open(f'{d}/pom.xml', 'w').write(f'<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
        f'<groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>{deps}</dependencies></project>')
    r = subprocess.run(['mvn', '-B', '-q', '-f', f'{d}/pom.xml', 'dependency:resolve'], capture_output=True, text=True)
    if r.returncode: print('fetch failed:', r.stdout[-2000:], file=sys.stderr)

def parse(g, a, v):
    t = ET.parse(pom_path(g, a, v)).getroot()
    pk = t.find('m:packaging', NS)
    deps = []
    for d in t.findall('m:dependencies/m:dependency', NS):
        f = lambda k: (d.find('m:' + k, NS).text.strip() if d.find('m:' + k, NS) is not None else '')
        if f('scope') in ('test', 'provided', 'system') or f('optional') == 'true': continue
        ver = f('version').strip('[]()').split(',')[0]
        if not ver or '${' in ver: continue
        deps.append((f('groupId'), f('artifactId'), ver))
    return (pk.text if pk is not None else 'jar'), deps

pins = dict((p.rsplit(':', 1)[0], p.rsplit(':', 1)[1]) for p in os.environ.get('PIN', '').split(',') if p)
roots = [tuple(r.split(':')) for r in sys.argv[1:]]
seen, info, versions = set(), {}, {}
frontier = set(roots)
while frontier:
    fetch(list(frontier))
    nxt = set()
    for gav in frontier:
        seen.add(gav)
        if not os.path.exists(pom_path(*gav)):
            print('MISSING POM', gav, file=sys.stderr); continue
        info[gav] = parse(*gav)
        for dg, da, dv in info[gav][1]:
            if SKIP.match(f'{dg}:{da}'): continue
            versions.setdefault((dg, da), set()).add(dv)
            if (dg, da, dv) not in seen: nxt.add((dg, da, dv))
    for g, a, v in roots: versions.setdefault((g, a), set()).add(v)
    frontier = nxt - seen
# choose versions: pins, else highest; then align groups
chosen = {ga: max(vs, key=vkey) for ga, vs in versions.items()}
for ga in chosen:
    if ga[0] + ':' + ga[1] in pins: chosen[ga] = pins[ga[0] + ':' + ga[1]]
grpmax = {}
for (g, a), v in chosen.items():
    if ALIGN.match(g): grpmax[g] = max(grpmax.get(g, v), v, key=vkey)
for k, v in pins.items():
    if k.endswith(':*'): grpmax[k[:-2]] = v
# re-walk from roots with chosen versions (fetch aligned versions if new)
final, stack = {}, [(g, a) for g, a, v in roots]
while stack:
    ga = stack.pop()
    if ga in final: continue
    v = pins.get(f'{ga[0]}:{ga[1]}') or grpmax.get(ga[0], chosen[ga]) if ALIGN.match(ga[0]) else chosen[ga]
    if ga[0] + ':' + ga[1] in pins: v = pins[ga[0] + ':' + ga[1]]
    if not os.path.exists(pom_path(ga[0], ga[1], v)): fetch([(ga[0], ga[1], v)])
    if not os.path.exists(pom_path(ga[0], ga[1], v)):
        print('MISSING', ga, v, '-> falling back to', chosen[ga], file=sys.stderr); v = chosen[ga]
    pk, deps = parse(ga[0], ga[1], v)
    final[ga] = (v, pk)
    for dg, da, dv in deps:
        if SKIP.match(f'{dg}:{da}'): continue
        chosen.setdefault((dg, da), dv)
        stack.append((dg, da))
for (g, a), (v, pk) in sorted(final.items()):
    # KMP root module (depends on its own -android/-jvm variant): its variant is listed instead
    if any(dg == g and da in (a + '-android', a + '-jvm') for dg, da, dv in parse(g, a, v)[1]): continue
    typ = '<type>aar</type>' if pk == 'aar' else ('<type>pom</type>' if pk == 'pom' else '')
    print(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{typ}<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>')
