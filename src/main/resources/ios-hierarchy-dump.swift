// Prints the accessibility tree of a running iOS Simulator window as JSON, read through the macOS
// Accessibility API (AXUIElement).
//
// Usage: ios-hierarchy-dump [UDID]   (without a UDID, the first Simulator window is read)
// Output: {"screen": FRAME, "elements": [{"role", "label", "value", "identifier", "frame",
//          "enabled", "actions"}]}, frames in screen points as {"x", "y", "width", "height"};
//         or {"error": KIND, "message": TEXT} with KIND one of accessibility_not_granted,
//         simulator_not_running, window_not_found.
import AppKit
import ApplicationServices
import Foundation

func printJSON(_ object: [String: Any]) {
    if let data = try? JSONSerialization.data(withJSONObject: object), let text = String(data: data, encoding: .utf8) {
        print(text)
    }
}

func fail(_ kind: String, _ message: String) -> Never {
    printJSON(["error": kind, "message": message])
    exit(1)
}

func attribute(_ element: AXUIElement, _ name: String) -> CFTypeRef? {
    var value: CFTypeRef?
    guard AXUIElementCopyAttributeValue(element, name as CFString, &value) == .success else { return nil }
    return value
}

func text(_ element: AXUIElement, _ name: String) -> String {
    let value = attribute(element, name)
    if let string = value as? String { return string }
    if let number = value as? NSNumber { return number.stringValue }
    return ""
}

func children(_ element: AXUIElement) -> [AXUIElement] {
    return attribute(element, kAXChildrenAttribute) as? [AXUIElement] ?? []
}

func frame(_ element: AXUIElement) -> CGRect? {
    guard let position = attribute(element, kAXPositionAttribute), let size = attribute(element, kAXSizeAttribute),
          CFGetTypeID(position) == AXValueGetTypeID(), CFGetTypeID(size) == AXValueGetTypeID() else { return nil }
    var origin = CGPoint.zero
    var extent = CGSize.zero
    guard AXValueGetValue(position as! AXValue, .cgPoint, &origin),
          AXValueGetValue(size as! AXValue, .cgSize, &extent) else { return nil }
    return CGRect(origin: origin, size: extent)
}

func frameJSON(_ rect: CGRect) -> [String: Any] {
    return ["x": Double(rect.origin.x), "y": Double(rect.origin.y), "width": Double(rect.size.width), "height": Double(rect.size.height)]
}

func actions(_ element: AXUIElement) -> [String] {
    var names: CFArray?
    guard AXUIElementCopyActionNames(element, &names) == .success else { return [] }
    return names as? [String] ?? []
}

// The simulator's name for a UDID, from `xcrun simctl list`; window titles start with that name.
func simulatorName(udid: String) -> String? {
    let process = Process()
    process.executableURL = URL(fileURLWithPath: "/usr/bin/xcrun")
    process.arguments = ["simctl", "list", "--json", "devices"]
    let pipe = Pipe()
    process.standardOutput = pipe
    guard (try? process.run()) != nil else { return nil }
    let data = pipe.fileHandleForReading.readDataToEndOfFile()
    process.waitUntilExit()
    guard let root = (try? JSONSerialization.jsonObject(with: data)) as? [String: Any],
          let runtimes = root["devices"] as? [String: [[String: Any]]] else { return nil }
    for devices in runtimes.values {
        for device in devices where device["udid"] as? String == udid {
            return device["name"] as? String
        }
    }
    return nil
}

guard AXIsProcessTrusted() else {
    fail("accessibility_not_granted", "This process is not allowed to use the Accessibility API.")
}
guard let simulator = NSRunningApplication.runningApplications(withBundleIdentifier: "com.apple.iphonesimulator").first else {
    fail("simulator_not_running", "The Simulator app is not running.")
}
let windows = attribute(AXUIElementCreateApplication(simulator.processIdentifier), kAXWindowsAttribute) as? [AXUIElement] ?? []
let name = CommandLine.arguments.dropFirst().first.flatMap { simulatorName(udid: $0) }
let named = name.flatMap { name in windows.first { text($0, kAXTitleAttribute).hasPrefix(name) } }
guard let window = named ?? windows.first else {
    fail("window_not_found", "No Simulator window is open.")
}

// The device's display is the window's largest child; its frame maps points to screenshot pixels.
let display = children(window).max { a, b in
    (frame(a).map { $0.width * $0.height } ?? 0) < (frame(b).map { $0.width * $0.height } ?? 0)
} ?? window
guard let screen = frame(display) else {
    fail("window_not_found", "The Simulator window has no readable frame.")
}

var elements: [[String: Any]] = []
func walk(_ element: AXUIElement, depth: Int) {
    guard depth < 64 else { return }
    for child in children(element) {
        if let rect = frame(child) {
            let description = text(child, kAXDescriptionAttribute)
            elements.append([
                "role": text(child, kAXRoleAttribute),
                "label": description.isEmpty ? text(child, kAXTitleAttribute) : description,
                "value": text(child, kAXValueAttribute),
                "identifier": text(child, "AXIdentifier"),
                "frame": frameJSON(rect),
                "enabled": (attribute(child, kAXEnabledAttribute) as? Bool) ?? true,
                "actions": actions(child),
            ])
        }
        walk(child, depth: depth + 1)
    }
}
walk(display, depth: 0)
printJSON(["screen": frameJSON(screen), "elements": elements])
