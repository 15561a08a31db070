#!/usr/bin/env python3
"""Build step that Maven runs before compiling (the part Android's Gradle plugin would do).

Unpacks the library AARs Maven copied (classes into the class folders), makes their resources
readable by Debian's aapt v1, merges the manifests, and links every resource into the R classes
and the resource package that Robolectric loads.
Usage: android_build.py <project dir> <build dir>
"""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ANDROID = 'http://schemas.android.com/apk/res/android'
TOOLS = 'http://schemas.android.com/tools'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_ID = 'com.dorsavel.carspotclient'
R_PACKAGE = 'com.dorsavel.carspotclient.mycarspot'
NO_R = {'androidx.cardview'}  # src/main/java/androidx/cardview/R.java stays

project, out = sys.argv[1], sys.argv[2]
ET.register_namespace('android', ANDROID)
ET.register_namespace('tools', TOOLS)


def unpack_classes(aar, classes_dir):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                with z.open(name) as jar, zipfile.ZipFile(jar) as j:
                    for entry in j.namelist():
                        if entry.endswith('/') or re.match(r'META-INF/(MANIFEST\.MF|.*\.(SF|RSA|DSA))$', entry):
                            continue
                        j.extract(entry, classes_dir)


def rewrite_values(text, macros):
    text = re.sub(r'<!--.*?-->', '', text, flags=re.S)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)

    def styleable(m):
        seen, lines = set(), []
        for attr in re.finditer(r'<attr\b[^>]*?/>|<attr\b.*?</attr>', m.group(2), re.S):
            a = attr.group(0)
            name = re.search(r'name="([^"]+)"', a).group(1)
            if name.startswith('android:'):
                a = '<attr name="%s"/>' % name
            if name not in seen:
                seen.add(name)
                lines.append(a)
        return m.group(1) + '\n'.join(lines) + m.group(3)
    text = re.sub(r'(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)', styleable, text, flags=re.S)
    return inline_macros(text, macros)


def inline_macros(text, macros):
    return re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)


def copy_resources(res, dest, macros):
    for src in glob.glob(os.path.join(res, '**', '*'), recursive=True):
        if os.path.isdir(src):
            continue
        target = os.path.join(dest, os.path.relpath(src, res))
        os.makedirs(os.path.dirname(target), exist_ok=True)
        if not src.endswith('.xml'):
            shutil.copyfile(src, target)
            continue
        with open(src, encoding='utf-8') as f:
            text = f.read()
        if os.path.basename(os.path.dirname(src)).startswith('values'):
            text = rewrite_values(text, macros)
        else:
            text = inline_macros(text.replace('"@id/', '"@+id/'), macros)
        with open(target, 'w', encoding='utf-8') as f:
            f.write(text)


def full_name(name, package):
    return package + name if name.startswith('.') else name


def merge_manifests(app_manifest, libraries, target):
    tree = ET.parse(app_manifest)
    root = tree.getroot()
    application = root.find('application')
    components = {(e.tag, e.get('{%s}name' % ANDROID)): e for e in application}
    tops = {(e.tag, e.get('{%s}name' % ANDROID)) for e in root}
    for package, lib in libraries:
        lib_root = ET.parse(lib).getroot()
        for e in list(lib_root):
            if e.tag in ('uses-permission', 'permission', 'uses-feature', 'queries'):
                key = (e.tag, e.get('{%s}name' % ANDROID))
                if key not in tops or e.tag == 'queries':
                    tops.add(key)
                    root.append(clean(e, package))
        lib_application = lib_root.find('application')
        for e in list(lib_application) if lib_application is not None else []:
            e = clean(e, package)
            key = (e.tag, e.get('{%s}name' % ANDROID))
            if key in components:
                known = {ET.tostring(c) for c in components[key]}
                for child in e:
                    if ET.tostring(child) not in known:
                        components[key].append(child)
            else:
                components[key] = e
                application.append(e)
    tree.write(target, encoding='utf-8', xml_declaration=True)


def clean(element, package):
    for e in element.iter():
        for attr in list(e.attrib):
            if attr.startswith('{%s}' % TOOLS):
                del e.attrib[attr]
            else:
                e.set(attr, e.get(attr).replace('${applicationId}', APP_ID))
        name = '{%s}name' % ANDROID
        if e.get(name) and e.tag in ('activity', 'service', 'receiver', 'provider', 'activity-alias'):
            e.set(name, full_name(e.get(name), package))
    return element


def lstar_package():
    """A tiny package named "android" that only gives attr/lStar its real id (API 31)."""
    folder = os.path.join(out, 'lstar')
    os.makedirs(os.path.join(folder, 'res', 'values'), exist_ok=True)
    with open(os.path.join(folder, 'AndroidManifest.xml'), 'w') as f:
        f.write('<manifest xmlns:android="%s" package="android"/>\n' % ANDROID)
    with open(os.path.join(folder, 'res', 'values', 'values.xml'), 'w') as f:
        f.write('<resources><attr name="lStar" format="float"/>'
                '<public type="attr" name="lStar" id="0x01010647"/></resources>\n')
    apk = os.path.join(folder, 'lstar.apk')
    subprocess.run(['aapt', 'package', '-f', '-x', '-M', os.path.join(folder, 'AndroidManifest.xml'),
                    '-S', os.path.join(folder, 'res'), '-F', apk], check=True)
    return apk


def main():
    classes, test_classes = os.path.join(out, 'classes'), os.path.join(out, 'test-classes')
    for aar in sorted(glob.glob(os.path.join(out, 'aars', 'test', '*.aar'))):
        unpack_classes(aar, test_classes)

    libraries, macros = [], {}
    work = os.path.join(out, 'aar')
    shutil.rmtree(work, ignore_errors=True)
    aars = sorted(glob.glob(os.path.join(out, 'aars', 'main', '*.aar')))
    for aar in aars:
        unpack_classes(aar, classes)
        name = os.path.splitext(os.path.basename(aar))[0]
        with zipfile.ZipFile(aar) as z:
            z.extractall(os.path.join(work, name), [n for n in z.namelist() if n.startswith('res/') or n == 'AndroidManifest.xml'])
    for values in glob.glob(os.path.join(work, '*', 'res', 'values*', '*.xml')):
        with open(values, encoding='utf-8') as f:
            macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read()))

    resource_dirs, packages = ['-S', os.path.join(project, 'src', 'main', 'res')], []
    for aar in aars:
        name = os.path.splitext(os.path.basename(aar))[0]
        manifest = os.path.join(work, name, 'AndroidManifest.xml')
        package = ET.parse(manifest).getroot().get('package')
        libraries.append((package, manifest))
        res = os.path.join(work, name, 'res')
        if os.path.isdir(res) and os.listdir(res):
            copy_resources(res, os.path.join(work, name, 'fixed'), macros)
            resource_dirs += ['-S', os.path.join(work, name, 'fixed')]
            if package not in NO_R and package not in packages:
                packages.append(package)

    manifest = os.path.join(out, 'AndroidManifest.xml')
    merge_manifests(os.path.join(project, 'src', 'main', 'AndroidManifest.xml'), libraries, manifest)

    r_dir, apk = os.path.join(out, 'generated-sources', 'r'), os.path.join(out, 'resources.ap_')
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    link = subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
                           '-M', manifest, '-I', FRAMEWORK, '-I', lstar_package(), '--max-res-version', '30']
                          + resource_dirs + ['-J', r_dir, '--custom-package', R_PACKAGE,
                                             '--extra-packages', ':'.join(packages), '-F', apk],
                          capture_output=True, text=True)
    # The lStar package's id lies beyond framework-res' attr table: aapt warns about it at length.
    print('\n'.join(l for l in (link.stdout + link.stderr).splitlines()
                    if 'ResourceType W' not in l and 'max res 30, skipping' not in l))
    if link.returncode:
        sys.exit('aapt failed')

    config = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (manifest, apk, R_PACKAGE))


main()
