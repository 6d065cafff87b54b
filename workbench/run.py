#!/usr/bin/env python3
"""Starts an Eclipse IDE workbench with the project's bundles, or runs the workbench tests in one.

    python3 workbench/run.py ide [WORKSPACE]   the IDE on WORKSPACE (default workbench/target/workspace),
                                               which gets a project "sample" holding sample.rule
    python3 workbench/run.py test              the workbench tests; the exit code is 1 on a failure

The bundles come from workbench/target/bundles, which `mvn package` fills. The batik jars are no
bundles: they are joined into one bundle org.apache.batik.css, as org.eclipse.e4.ui.css.core needs;
the imports of commons-jxpath that nothing here provides are made optional.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

HERE = os.path.dirname(os.path.abspath(__file__))
TARGET = os.path.join(HERE, 'target')
BUNDLES = os.path.join(TARGET, 'bundles')
BATIK = re.compile(r'^(batik-|xmlgraphics-commons|commons-logging|xml-apis-ext)')
OPTIONAL = re.compile(r'^(javax\.servlet|org\.apache\.commons\.beanutils|org\.jdom)')
START = {'org.apache.felix.scr': '@2:start', 'org.eclipse.equinox.common': '@2:start',
         'org.eclipse.equinox.event': '@2:start', 'org.eclipse.core.runtime': '@start'}


def read_manifest(jar):
    with zipfile.ZipFile(jar) as z:
        try:
            text = z.read('META-INF/MANIFEST.MF').decode('utf-8')
        except KeyError:
            return {}
    headers = {}
    for line in re.sub(r'\r?\n ', '', text).splitlines():
        if ': ' in line:
            key, value = line.split(': ', 1)
            headers[key] = value
    return headers


def write_manifest(headers):
    lines = []
    for key, value in headers.items():
        line = (key + ': ' + value).encode('utf-8')
        lines.append(line[:72])
        for i in range(72, len(line), 71):
            lines.append(b' ' + line[i:i + 71])
    return b'\r\n'.join(lines) + b'\r\n\r\n'


def clauses(header):
    """Splits a header on the commas that are outside quotes."""
    return [c.strip() for c in re.findall(r'(?:[^,"]|"[^"]*")+', header)]


def symbolic_name(jar):
    return read_manifest(jar).get('Bundle-SymbolicName', '').split(';')[0].strip()


def wrap_batik(jars, out):
    """Joins the batik jars and what they need into the bundle org.apache.batik.css 1.17.0."""
    packages, seen = set(), set()
    with zipfile.ZipFile(out, 'w', zipfile.ZIP_DEFLATED) as dest:
        for jar in jars:
            with zipfile.ZipFile(jar) as src:
                for entry in src.namelist():
                    if entry.startswith('META-INF/') or entry.endswith('/') or entry in seen:
                        continue
                    seen.add(entry)
                    dest.writestr(entry, src.read(entry))
                    if entry.endswith('.class'):
                        packages.add(os.path.dirname(entry).replace('/', '.'))
        exports = ['%s;version="%s"' % (p, '1.3.0' if p.startswith('org.w3c.css.sac') else '1.17.0')
                   for p in sorted(packages)]
        dest.writestr('META-INF/MANIFEST.MF', write_manifest({
            'Manifest-Version': '1.0', 'Bundle-ManifestVersion': '2',
            'Bundle-SymbolicName': 'org.apache.batik.css', 'Bundle-Version': '1.17.0',
            'Export-Package': ','.join(exports)}))


def optional_imports(jar, out):
    """Copies a jar, its imports of packages that nothing here provides made optional."""
    headers = read_manifest(jar)
    headers['Import-Package'] = ','.join(
        c + ';resolution:=optional' if OPTIONAL.match(c) and 'resolution:=' not in c else c
        for c in clauses(headers['Import-Package']))
    with zipfile.ZipFile(jar) as src, zipfile.ZipFile(out, 'w', zipfile.ZIP_DEFLATED) as dest:
        for entry in src.namelist():
            if entry != 'META-INF/MANIFEST.MF':
                dest.writestr(entry, src.read(entry))
        dest.writestr('META-INF/MANIFEST.MF', write_manifest(headers))


def test_bundle(out, embedded):
    """The test bundle: the test classes and resources, with JUnit and hamcrest embedded."""
    classes = os.path.join(TARGET, 'test-classes')
    headers = read_manifest_file(os.path.join(HERE, 'src', 'test', 'resources', 'META-INF', 'MANIFEST.MF'))
    headers['Bundle-ClassPath'] = ','.join(['.'] + [os.path.basename(j) for j in embedded])
    with zipfile.ZipFile(out, 'w', zipfile.ZIP_DEFLATED) as dest:
        dest.writestr('META-INF/MANIFEST.MF', write_manifest(headers))
        for root, _, files in os.walk(classes):
            for name in files:
                path = os.path.join(root, name)
                entry = os.path.relpath(path, classes).replace(os.sep, '/')
                if entry != 'META-INF/MANIFEST.MF':
                    dest.write(path, entry)
        for jar in embedded:
            dest.write(jar, os.path.basename(jar))


def read_manifest_file(path):
    with open(path, encoding='utf-8') as f:
        text = re.sub(r'\r?\n ', '', f.read())
    return dict(line.split(': ', 1) for line in text.splitlines() if ': ' in line)


def assemble(runtime, with_tests):
    """Lays out the plug-ins of the runtime; returns the framework jar, the launcher jar and the plug-ins."""
    plugins_dir = os.path.join(runtime, 'plugins')
    shutil.rmtree(plugins_dir, ignore_errors=True)
    os.makedirs(plugins_dir)
    jars = sorted(os.path.join(BUNDLES, j) for j in os.listdir(BUNDLES) if j.endswith('.jar'))
    jars += [os.path.join(TARGET, j) for j in os.listdir(TARGET) if j.startswith('workbench-') and j.endswith('.jar')]
    framework = launcher = None
    plugins, batik, embedded = [], [], []
    for jar in jars:
        name = os.path.basename(jar)
        bsn = symbolic_name(jar)
        if BATIK.match(name):
            batik.append(jar)
        elif bsn == 'org.eclipse.osgi':
            framework = jar
        elif bsn == 'org.eclipse.equinox.launcher':
            launcher = jar
        elif name.startswith(('junit-', 'hamcrest-')):
            embedded.append(jar)
        elif bsn == 'org.apache.commons.jxpath':
            out = os.path.join(plugins_dir, name)
            optional_imports(jar, out)
            plugins.append(out)
        elif bsn:
            plugins.append(jar)
    out = os.path.join(plugins_dir, 'org.apache.batik.css_1.17.0.jar')
    wrap_batik(batik, out)
    plugins.append(out)
    if with_tests:
        out = os.path.join(plugins_dir, 'com.ibm.bdsl.workbench.tests_1.0.0.jar')
        test_bundle(out, embedded)
        plugins.append(out)
    return framework, launcher, plugins


def launch(runtime, workspace, application, framework, launcher, plugins):
    configuration = os.path.join(runtime, 'configuration')
    shutil.rmtree(configuration, ignore_errors=True)
    os.makedirs(configuration)
    bundles = ['reference:file:%s%s' % (p, START.get(symbolic_name(p), '')) for p in plugins]
    with open(os.path.join(configuration, 'config.ini'), 'w') as f:
        f.write('osgi.bundles=%s\n' % ','.join(bundles))
        f.write('osgi.bundles.defaultStartLevel=4\n')
        f.write('eclipse.application=%s\n' % application)
        f.write('osgi.noShutdown=false\n')
        f.write('org.osgi.framework.bootdelegation=javax.*,org.w3c.*,org.xml.*,sun.*,com.sun.*\n')
    return subprocess.call(['java', '-Dosgi.framework=file:' + framework, '-jar', launcher,
                            '-configuration', configuration, '-data', workspace, '-consoleLog', '-nosplash'])


def main():
    mode = sys.argv[1] if len(sys.argv) > 1 else 'ide'
    runtime = os.path.join(TARGET, 'runtime-' + mode)
    framework, launcher, plugins = assemble(runtime, mode == 'test')
    if mode == 'test':
        workspace = os.path.join(runtime, 'workspace')
        shutil.rmtree(workspace, ignore_errors=True)
        return launch(runtime, workspace, 'com.ibm.bdsl.workbench.tests.app', framework, launcher, plugins)
    workspace = os.path.abspath(sys.argv[2]) if len(sys.argv) > 2 else os.path.join(TARGET, 'workspace')
    code = launch(runtime, workspace, 'com.ibm.bdsl.workbench.setup', framework, launcher, plugins)
    return code or launch(runtime, workspace, 'org.eclipse.ui.ide.workbench', framework, launcher, plugins)


if __name__ == '__main__':
    sys.exit(main())
