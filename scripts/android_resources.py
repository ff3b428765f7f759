#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AARs that the dependency plugin copied to
target/aars, puts their classes into target/classes, rewrites their resources so that Debian's aapt
reads them, runs aapt to make R (for the app and each library) and the resource table, and writes the
test config that points Robolectric at them."""
import glob, os, re, subprocess, sys, zipfile

target = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else "target")
root = os.path.dirname(target)
main = os.path.join(root, "src", "main")
framework = "/usr/share/android-framework-res/framework-res.apk"
# The first commit holds these libraries' R classes itself; aapt must not write them again.
own_r = {"androidx.cardview", "androidx.lifecycle.runtime", "androidx.lifecycle.viewmodel.savedstate"}
extra = ["com.dalravik.edit.iseven"]

classes = os.path.join(target, "classes")
gen = os.path.join(target, "generated-sources", "r")
for d in (classes, gen):
    os.makedirs(d, exist_ok=True)


def rewrite(path):
    with open(path, encoding="utf-8") as f:
        text = f.read()
    new = re.sub(r'<id\s+name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', text)
    new = re.sub(r'<attr\b[^>]*name="android:[^"]*"[^>]*?/?>',
                 lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), new)
    new = new.replace('"@id/', '"@+id/')
    if new != text:
        with open(path, "w", encoding="utf-8") as f:
            f.write(new)


res_dirs, packages = [], []
for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
    out = os.path.join(target, "aar", os.path.basename(aar)[:-4])
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        jar = os.path.join(out, "classes.jar")
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/")])
        for xml in glob.glob(os.path.join(out, "res", "**", "*.xml"), recursive=True):
            rewrite(xml)
    if os.path.isdir(os.path.join(out, "res")):
        res_dirs.append(os.path.join(out, "res"))
    with open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8") as f:
        package = re.search(r'package="([^"]+)"', f.read()).group(1)
    if package not in own_r and package not in packages:
        packages.append(package)

# Robolectric's own AARs (test scope): their classes only.
for aar in glob.glob(os.path.join(target, "test-aars", "*.aar")):
    with zipfile.ZipFile(aar) as z:
        jar = z.extract("classes.jar", os.path.join(target, "test-aar", os.path.basename(aar)[:-4]))
    with zipfile.ZipFile(jar) as z:
        z.extractall(os.path.join(target, "test-classes"), [n for n in z.namelist() if not n.startswith("META-INF/")])

apk = os.path.join(target, "resources.ap_")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", os.path.join(main, "AndroidManifest.xml"),
       "-S", os.path.join(main, "res"), "-A", os.path.join(main, "assets")]
for d in res_dirs:
    cmd += ["-S", d]
cmd += ["-I", framework, "-J", gen, "-F", apk, "--extra-packages", ":".join(packages + extra)]
subprocess.run(cmd, check=True)

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_resource_apk=%s\n" % apk)
    f.write("android_merged_manifest=%s\n" % os.path.join(main, "AndroidManifest.xml"))
    f.write("android_merged_assets=%s\n" % os.path.join(main, "assets"))
    f.write("android_custom_package=premiere.audio.video.editing\n")
