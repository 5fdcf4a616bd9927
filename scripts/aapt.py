#!/usr/bin/env python3
"""Compiles the app's res and manifest with the AARs' res, with Debian's aapt against API 29's framework-res.apk.

usage: aapt.py MANIFEST APP_RES AAR_RES_DIR... -- GEN APK TEST_CLASSES

Writes the AARs' R classes into GEN (not those of the packages whose R class the first commit holds), the
compiled resource table into APK, and com/android/tools/test_config.properties into TEST_CLASSES, which
Robolectric reads to find the manifest and the resource table.
"""
import os, shutil, subprocess, sys

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
# R classes kept as sources in src/main/java.
COMMITTED = {'ai.dalvetor.runwars', 'coil3.core', 'com.vk.push.core', 'ru.rustore.sdk.pushclient',
             'ru.rustore.sdk.universalpush'}

args = sys.argv[1:]
cut = args.index('--')
manifest, app_res, aar_dirs = args[0], args[1], args[2:cut]
gen, apk, test_classes = args[cut + 1:cut + 4]

res_dirs, packages = [], []
for top in aar_dirs:
    if not os.path.isdir(top):
        continue
    for name in sorted(os.listdir(top)):
        with open(os.path.join(top, name, 'package')) as f:
            package = f.read().strip()
        res_dirs.append(os.path.join(top, name, 'res'))
        if package not in COMMITTED and package not in packages:
            packages.append(package)

shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
os.makedirs(os.path.dirname(os.path.abspath(apk)), exist_ok=True)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', manifest, '-S', app_res]
for d in res_dirs:
    cmd += ['-S', d]
cmd += ['-I', FRAMEWORK, '-F', apk, '-J', gen, '--extra-packages', ':'.join(packages)]
subprocess.run(cmd, check=True)

for package in COMMITTED:
    path = os.path.join(gen, *package.split('.'), 'R.java')
    if os.path.exists(path):
        os.remove(path)

config = os.path.join(test_classes, 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as f:
    f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\n'
            % (os.path.abspath(manifest), os.path.abspath(apk)))
