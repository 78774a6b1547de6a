#!/usr/bin/env python3
"""Build step run by Maven in generate-sources: unpacks the AARs that copy-dependencies put in
target/aar onto the class path, rewrites their resources into a form Debian's aapt (Android 10)
accepts, and runs aapt once to make R.java and the resource apk that Robolectric reads."""
import glob, os, re, shutil, subprocess, sys, zipfile

target, basedir = sys.argv[1], sys.argv[2]
classes = os.path.join(target, "classes")
work = os.path.join(target, "aar-unpacked")
resroot = os.path.join(target, "aar-res")
gen = os.path.join(target, "generated-sources", "r")
for d in (work, resroot, gen):
    shutil.rmtree(d, ignore_errors=True)
    os.makedirs(d)
os.makedirs(classes, exist_ok=True)


def fix_values(text, macros):
    for name, value in macros.items():
        text = text.replace("@macro/" + name, value)
    text = re.sub(r"<macro name=\"[^\"]+\">[^<]*</macro>", "", text)
    text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<attr [^>]*name=\"android:[^>]*>", lambda m: re.sub(r"\s+format=\"[^\"]*\"", "", m.group(0)), text)
    text = re.sub(r"<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>", r'<item type="dimen" name="\1">\2</item>', text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    return text


def copy_res(src, dst, macros):
    for folder in os.listdir(src):
        m = re.search(r"-v(\d+)", folder)
        if m and int(m.group(1)) >= 30:
            continue
        for f in glob.glob(os.path.join(src, folder, "*")):
            out = os.path.join(dst, folder)
            os.makedirs(out, exist_ok=True)
            if f.endswith(".xml"):
                text = open(f, encoding="utf-8").read()
                text = fix_values(text, macros).replace('="@id/', '="@+id/')
                open(os.path.join(out, os.path.basename(f)), "w", encoding="utf-8").write(text)
            else:
                shutil.copy(f, out)


def macros_of(res):
    found = {}
    for f in glob.glob(os.path.join(res, "values*", "*.xml")):
        for name, value in re.findall(r"<macro name=\"([^\"]+)\">([^<]*)</macro>", open(f, encoding="utf-8").read()):
            found[name] = value
    return found


res_dirs, packages = [], []
for aar in sorted(glob.glob(os.path.join(target, "aar", "*.aar"))):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(work, name)
    zipfile.ZipFile(aar).extractall(out)
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for n in z.namelist():
                    if n.endswith(".class") or not n.endswith("/") and not n.startswith("META-INF/"):
                        z.extract(n, classes)
    res = os.path.join(out, "res")
    rtxt = os.path.join(out, "R.txt")
    if os.path.isdir(res) and os.listdir(res):
        dst = os.path.join(resroot, name)
        copy_res(res, dst, macros_of(res))
        res_dirs.append(dst)
    if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
        pkg = re.search(r'package="([^"]+)"', open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read())
        if pkg:
            packages.append((pkg.group(1), rtxt))

app_res = os.path.join(resroot, "_app")
copy_res(os.path.join(basedir, "src", "main", "res"), app_res, {})
manifest = os.path.join(basedir, "src", "main", "AndroidManifest.xml")
apk = os.path.join(target, "resources.ap_")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-S", app_res]
for d in res_dirs:
    cmd += ["-S", d]
cmd += ["-I", "/usr/share/android-framework-res/framework-res.apk", "-J", gen, "-F", apk,
        "--output-text-symbols", target]
assets = os.path.join(basedir, "src", "main", "assets")
if os.path.isdir(assets):
    cmd += ["-A", assets]
subprocess.run(cmd, check=True)
# The app keeps its own copy of the Manifest class that aapt writes for its custom permissions.
os.remove(os.path.join(gen, "com", "callevel", "safelight", "Manifest.java"))

# Each library gets an R of its own with just the fields its R.txt names, valued as in the app's R.
symbols = {}
for line in open(os.path.join(target, "R.txt"), encoding="utf-8"):
    kind, cls, name, value = line.rstrip("\n").split(" ", 3)
    symbols[(cls, name)] = (kind, value)
by_package = {}
for pkg, rtxt in packages:
    for line in open(rtxt, encoding="utf-8"):
        kind, cls, name = line.split(" ", 3)[:3]
        if (cls, name) in symbols:
            by_package.setdefault(pkg, {}).setdefault(cls, {})[name] = symbols[(cls, name)]
for pkg, fields in by_package.items():
    fields = {cls: [(n,) + kv for n, kv in items.items()] for cls, items in fields.items()}
    body = "".join("  public static final class %s {\n%s  }\n" % (cls, "".join(
        "    public static %s %s = %s;\n" % (kind, name, value) for name, kind, value in items))
        for cls, items in sorted(fields.items()))
    out = os.path.join(gen, *pkg.split("."))
    os.makedirs(out, exist_ok=True)
    open(os.path.join(out, "R.java"), "w", encoding="utf-8").write("package %s;\n\npublic final class R {\n%s}\n" % (pkg, body))

cfg = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(cfg, exist_ok=True)
with open(os.path.join(cfg, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\n" % (manifest, apk))
