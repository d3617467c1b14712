#!/usr/bin/env python3
"""What the Android Gradle plugin would do, for plain Maven (generate-sources phase):
unpacks the androidx AARs' classes, links all resources with Debian's aapt (ids pinned to the
committed R.java), generates the view binding classes and Robolectric's test_config.properties."""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
OUT = os.path.join(T, "android")
GEN = os.path.join(T, "generated-sources", "android")
RES = os.path.join(ROOT, "src", "main", "res")
ASSETS = os.path.join(ROOT, "src", "main", "assets")
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
R_JAVA = os.path.join(ROOT, "src", "main", "java", "com", "zalmenex", "party", "R.java")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
TEST_AARS = ("monitor-", "espresso-idling-resource-")  # Robolectric's AARs: test classes only
COMMITTED_R = ("com.zalmenex.party", "androidx.viewpager")  # the committed R classes stay


def unpack_aars():
    """Each AAR's classes.jar and libs/*.jar go loose into target/classes (test AARs: test-classes)."""
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(T, "aars", "*.aar"))):
        name = os.path.basename(aar)[:-4]
        dest = os.path.join(OUT, "aar", name)
        classes = os.path.join(T, "test-classes" if name.startswith(TEST_AARS) else "classes")
        marker = os.path.join(dest, ".unpacked")
        if not os.path.exists(marker):
            shutil.rmtree(dest, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(dest)
            for jar in [os.path.join(dest, "classes.jar")] + glob.glob(os.path.join(dest, "libs", "*.jar")):
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        z.extractall(classes)
            fix_values(os.path.join(dest, "res"))
            open(marker, "w").close()
        res = os.path.join(dest, "res")
        rtxt = os.path.join(dest, "R.txt")
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            packages.append(re.search(r'package="([^"]+)"', open(os.path.join(dest, "AndroidManifest.xml")).read()).group(1))
    return res_dirs, packages


def fix_values(res):
    """aapt v1 rejects aapt2's <id name="x"/> shorthand."""
    for path in glob.glob(os.path.join(res, "values*", "*.xml")):
        text = open(path, encoding="utf-8").read()
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        if fixed != text:
            open(path, "w", encoding="utf-8").write(fixed)


def committed_ids():
    """(type, name, id) of every int in the committed app R.java."""
    found, kind = [], None
    text = open(R_JAVA).read()
    for m in re.finditer(r'class (\w+) \{|int (\w+)\s*=\s*(0x[0-9a-fA-F]+)', text):
        if m.group(1):
            kind = m.group(1)
        else:
            found.append((kind, m.group(2), m.group(3).lower()))
    return found


def defined(ids):
    """The committed ids whose resource res/ defines (R.java also names some that nothing uses)."""
    files = {(os.path.basename(d).split("-")[0], os.path.splitext(f)[0].split(".")[0])
             for d in glob.glob(os.path.join(RES, "*")) for f in os.listdir(d)}
    values = "".join(open(f, encoding="utf-8").read() for f in glob.glob(os.path.join(RES, "values", "*.xml")))
    names = {(k, n.replace(".", "_")): n for k, n in re.findall(r'<(color|string|style)\s+name="([^"]+)"', values)}
    names.update({key: key[1] for key in files})
    return [(k, names.get((k, n), n), i) for k, n, i in ids if k == "id" or (k, n) in names]


def public_res(ids):
    """public.xml pinning each committed id; ids also need a definition in values."""
    values = os.path.join(OUT, "res-public", "values")
    os.makedirs(values, exist_ok=True)
    lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
    lines += [f'  <item type="id" name="{n}"/>' for k, n, _ in ids if k == "id"]
    lines += [f'  <public type="{k}" name="{n}" id="{i}"/>' for k, n, i in ids]
    open(os.path.join(values, "public.xml"), "w").write("\n".join(lines + ["</resources>", ""]))
    return os.path.dirname(values)


def lstar_apk():
    """androidx.core uses android:lStar (API 31), which the API 29 framework-res.apk lacks."""
    apk = os.path.join(OUT, "lstar.apk")
    if os.path.exists(apk):
        return apk
    base = os.path.join(OUT, "lstar")
    os.makedirs(os.path.join(base, "res", "values"), exist_ok=True)
    open(os.path.join(base, "AndroidManifest.xml"), "w").write(
        '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>')
    open(os.path.join(base, "res", "values", "public.xml"), "w").write(
        '<resources><attr name="lStar" format="float"/>'
        '<public type="attr" name="lStar" id="0x01010647"/></resources>')
    run(["aapt", "package", "-f", "-x", "-M", os.path.join(base, "AndroidManifest.xml"),
         "-S", os.path.join(base, "res"), "-I", FRAMEWORK, "-F", apk])
    return apk


def link(res_dirs, packages, public):
    rdir = os.path.join(GEN, "r")
    shutil.rmtree(rdir, ignore_errors=True)
    os.makedirs(rdir)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-S", RES, "-S", public]
    for res in res_dirs:
        cmd += ["-S", res]
    cmd += ["-I", FRAMEWORK, "-I", lstar_apk(), "--extra-packages", ":".join(packages),
            "-J", rdir, "--output-text-symbols", OUT, "-F", os.path.join(OUT, "resources.ap_")]
    if os.path.isdir(ASSETS):
        cmd += ["-A", ASSETS]
    run(cmd)
    for pkg in COMMITTED_R:
        os.remove(os.path.join(rdir, *pkg.split("."), "R.java"))


def check_ids(ids):
    """Fails the build when aapt gave a committed resource another number."""
    linked = {}
    for line in open(os.path.join(OUT, "R.txt")):
        parts = line.split()
        if len(parts) == 4 and parts[0] == "int":
            linked[(parts[1], parts[2])] = parts[3].lower()
    ids = [(k, n.replace(".", "_"), i) for k, n, i in ids]
    drift = [f"{k}/{n}: R.java {i}, aapt {linked.get((k, n))}" for k, n, i in ids if linked.get((k, n)) != i]
    if drift:
        sys.exit("Resource ids drifted from the committed R.java:\n  " + "\n  ".join(drift))


PACKAGES = {"View": "android.view", "ViewStub": "android.view", "SurfaceView": "android.view",
            "TextureView": "android.view", "WebView": "android.webkit"}


def bindings():
    """A ViewBinding class per layout: a field per view with an id, root, inflate and bind."""
    out = os.path.join(GEN, "binding", "com", "zalmenex", "party", "databinding")
    shutil.rmtree(os.path.dirname(out) + "/databinding", ignore_errors=True)
    os.makedirs(out)
    tag = re.compile(r'<([\w.]+)((?:\s+[\w:]+\s*=\s*"[^"]*")*)\s*/?>')
    for path in sorted(glob.glob(os.path.join(RES, "layout", "*.xml"))):
        layout = os.path.basename(path)[:-4]
        name = "".join(p.capitalize() for p in layout.split("_")) + "Binding"
        text = re.sub(r"<!--.*?-->", "", open(path, encoding="utf-8").read(), flags=re.S)
        views = []
        for m in tag.finditer(text):
            kind, attrs = m.group(1), m.group(2)
            if kind in ("include", "merge", "requestFocus", "fragment"):
                continue
            if kind == "view":
                kind = re.search(r'\bclass="([^"]+)"', attrs).group(1)
            cls = kind if "." in kind else f"{PACKAGES.get(kind, 'android.widget')}.{kind}"
            ident = re.search(r'android:id="@\+?id/(\w+)"', attrs)
            views.append((cls, ident.group(1) if ident else None))
        root_cls = views[0][0]
        fields = [(c, i, re.sub(r"_(\w)", lambda x: x.group(1).upper(), i)) for c, i in views if i]
        src = [f"// Generated by build/android.py from res/layout/{layout}.xml.",
               "package com.zalmenex.party.databinding;", "",
               "import android.view.LayoutInflater;", "import android.view.View;",
               "import android.view.ViewGroup;", "import com.zalmenex.party.R;", "",
               f"public final class {name} implements androidx.viewbinding.ViewBinding {{",
               f"  private final {root_cls} rootView;"]
        src += [f"  public final {c} {f};" for c, _, f in fields]
        params = ", ".join([f"{root_cls} rootView"] + [f"{c} {f}" for c, _, f in fields])
        src += [f"  private {name}({params}) {{", "    this.rootView = rootView;"]
        src += [f"    this.{f} = {f};" for _, _, f in fields]
        src += ["  }", "", f"  @Override public {root_cls} getRoot() {{ return rootView; }}", "",
                f"  public static {name} inflate(LayoutInflater inflater) {{ return inflate(inflater, null, false); }}", "",
                f"  public static {name} inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {{",
                f"    View root = inflater.inflate(R.layout.{layout}, parent, false);",
                "    if (attachToParent) parent.addView(root);", "    return bind(root);", "  }", "",
                f"  public static {name} bind(View rootView) {{",
                f"    return new {name}(" + ", ".join([f"({root_cls}) rootView"] + [
                    f"rootView.findViewById(R.id.{i})" for _, i, _ in fields]) + ");", "  }", "}", ""]
        open(os.path.join(out, name + ".java"), "w").write("\n".join(src))


def test_config():
    conf = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(conf, exist_ok=True)
    open(os.path.join(conf, "test_config.properties"), "w").write(
        f"android_merged_manifest={MANIFEST}\nandroid_merged_assets={ASSETS}\n"
        f"android_resource_apk={os.path.join(OUT, 'resources.ap_')}\nandroid_custom_package=com.zalmenex.party\n")


def run(cmd):
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode:
        sys.exit(f"{' '.join(cmd[:3])} failed:\n{result.stdout}{result.stderr}")


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    res_dirs, packages = unpack_aars()
    ids = defined(committed_ids())
    link(res_dirs, packages, public_res(ids))
    check_ids(ids)
    bindings()
    test_config()
