"""Maven's generate-sources step: unpacks the AARs that copy-dependencies put in target/aars (their
classes into target/classes), compiles src/main/res with the libraries' resources through Debian's
aapt, giving each resource that res/ defines the id that the checked-in R.java holds, writes the
libraries' R classes to target/r and Robolectric's test config."""
import glob, os, re, shutil, subprocess, zipfile

T = "target"
for d in ("aar", "res", "r"):
    shutil.rmtree(f"{T}/{d}", ignore_errors=True)
res, packages = [], []
for aar in sorted(glob.glob(f"{T}/aars/*.aar")):
    d = f"{T}/aar/{os.path.basename(aar)[:-4]}"
    zipfile.ZipFile(aar).extractall(d)
    for jar in glob.glob(f"{d}/classes.jar") + glob.glob(f"{d}/libs/*.jar"):
        zipfile.ZipFile(jar).extractall(f"{T}/classes")
    if os.path.isdir(f"{d}/res"):
        # aapt v1 does not know aapt2's <id name="x"/> tag.
        for f in glob.glob(f"{d}/res/values*/*.xml"):
            text = open(f, encoding="utf-8").read()
            open(f, "w", encoding="utf-8").write(text.replace("<id name=", '<item type="id" name='))
        res += ["-S", f"{d}/res"]
        packages.append(re.search(r'package="([^"]+)"', open(f"{d}/AndroidManifest.xml").read()).group(1))

ids = {}
for block in re.finditer(r"class (\w+) \{(.*?)\}", open("src/main/java/pro/norrinix/app/R.java").read(), re.S):
    for name, value in re.findall(r"int (\w+) = (\d+);", block.group(2)):
        ids[block.group(1), name] = int(value)
shutil.copytree("src/main/res", f"{T}/res")
os.makedirs(f"{T}/r")
defined, layout_ids = set(), set()
for f in glob.glob("src/main/res/*/*"):
    kind = os.path.basename(os.path.dirname(f)).split("-")[0]
    text = open(f, encoding="utf-8").read()
    if kind == "values":
        defined |= set(re.findall(r'<(string|color|style) name="([^"]+)"', text))
    else:
        defined.add((kind, os.path.basename(f).split(".")[0]))
    layout_ids |= set(re.findall(r"@\+id/(\w+)", text))
defined |= {("id", name) for name in layout_ids}
lines = [f'<item type="id" name="{name}"/>' for name in sorted(layout_ids)]
lines += [f'<public type="{kind}" name="{name}" id="0x{ids[kind, name.replace(".", "_")]:08x}"/>'
          for kind, name in sorted(defined)]
open(f"{T}/res/values/public.xml", "w").write("<resources>\n" + "\n".join(lines) + "\n</resources>\n")

subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
                "-S", f"{T}/res", *res, "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", f"{T}/app.ap_", "-J", f"{T}/r", "--extra-packages", ":".join(packages)], check=True)
# The app keeps its checked-in R classes.
shutil.rmtree(f"{T}/r/pro", ignore_errors=True)
shutil.rmtree(f"{T}/r/androidx/recyclerview", ignore_errors=True)

os.makedirs(f"{T}/test-classes/com/android/tools", exist_ok=True)
with open(f"{T}/test-classes/com/android/tools/test_config.properties", "w") as f:
    f.write(f"android_merged_manifest={os.path.abspath('src/main/AndroidManifest.xml')}\n"
            f"android_resource_apk={os.path.abspath(T + '/app.ap_')}\nandroid_custom_package=pro.norrinix.app\n")
