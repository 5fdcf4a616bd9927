#!/usr/bin/env python3
"""Extracts H3's native library for this machine from the h3 jar into OUT, for java.library.path, so that
H3Core.newSystemInstance() loads it.

usage: h3_native.py H3_JAR OUT
"""
import os, platform, sys, zipfile

jar, out = sys.argv[1:3]
arch = {'x86_64': 'x64', 'amd64': 'x64', 'aarch64': 'arm64', 'arm64': 'arm64'}[platform.machine().lower()]
os.makedirs(out, exist_ok=True)
with zipfile.ZipFile(jar) as z:
    for name in z.namelist():
        if name.startswith('linux-%s/' % arch) and name.endswith('.so'):
            with open(os.path.join(out, os.path.basename(name)), 'wb') as f:
                f.write(z.read(name))
            break
    else:
        sys.exit('no linux-%s library in %s' % (arch, jar))
