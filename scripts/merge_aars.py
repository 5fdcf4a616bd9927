#!/usr/bin/env python3
"""Merges every AAR in AARS into one class folder and unpacks each AAR's res for aapt.

usage: merge_aars.py AARS CLASSES RES_OUT

- classes.jar and libs/*.jar of each AAR are extracted into CLASSES; META-INF/*.kotlin_module files are
  renamed per AAR so that none overwrites another's.
- res/ goes to RES_OUT/<aar name>/res with the fixes Debian's aapt v1 (API 29) needs: `<id name="x"/>` becomes
  `<item type="id" name="x"/>`, the -v30 and later folders are dropped, `<attr name="android:lStar"/>` is deleted.
- RES_OUT/<aar name>/package holds the package its AndroidManifest.xml names.
"""
import io, os, re, shutil, sys, zipfile

aars, classes, res_out = sys.argv[1:4]
os.makedirs(classes, exist_ok=True)
shutil.rmtree(res_out, ignore_errors=True)
os.makedirs(res_out)
LATE = re.compile(r'-v(\d+)(-|$)')


def extract_jar(data, tag):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for info in jar.infolist():
            name = info.filename
            if info.is_dir():
                continue
            if name.startswith('META-INF/') and name.endswith('.kotlin_module'):
                name = name[:-len('.kotlin_module')] + '-' + tag + '.kotlin_module'
            elif name.startswith('META-INF/') and (name.endswith('.SF') or name.endswith('.RSA') or name == 'META-INF/MANIFEST.MF'):
                continue
            target = os.path.join(classes, name)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            with open(target, 'wb') as f:
                f.write(jar.read(info))


def fix_values(text):
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    return re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)


for aar in sorted(os.listdir(aars)):
    if not aar.endswith('.aar'):
        continue
    tag = aar[:-4]
    with zipfile.ZipFile(os.path.join(aars, aar)) as z:
        names = z.namelist()
        for name in names:
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                extract_jar(z.read(name), tag + ('' if name == 'classes.jar' else '-' + os.path.basename(name)[:-4]))
        res = [n for n in names if n.startswith('res/') and not n.endswith('/')]
        if not res or 'AndroidManifest.xml' not in names:
            continue
        package = re.search(rb'package="([^"]+)"', z.read('AndroidManifest.xml')).group(1).decode()
        out = os.path.join(res_out, tag)
        for name in res:
            folder = name.split('/')[1]
            m = LATE.search(folder)
            if m and int(m.group(1)) >= 30:
                continue
            data = z.read(name)
            if folder.startswith('values') and name.endswith('.xml'):
                data = fix_values(data.decode('utf-8')).encode('utf-8')
            target = os.path.join(out, name)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            with open(target, 'wb') as f:
                f.write(data)
        with open(os.path.join(out, 'package'), 'w') as f:
            f.write(package)
